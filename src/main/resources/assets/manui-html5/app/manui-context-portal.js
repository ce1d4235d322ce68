// The portal this copy of the app is published for.
var MANUI_PORTAL_ID = '[[portal_id]]';
