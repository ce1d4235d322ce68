// The build's team model, from SuiteCRM.
var MANUI_MODEL = '[[suitecrm_model]]';
