-- The tables of the records in nl.syderen.rme.dao, a column for each record field.

CREATE TABLE IF NOT EXISTS Build (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	category VARCHAR(255),
	moment BIGINT NOT NULL,
	suitecrm_layout_sha1 VARCHAR(40),
	suitecrm_layout_json LONGTEXT,
	file_root VARCHAR(1024),
	http_root VARCHAR(1024)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS Portal (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	build INT,
	http_root VARCHAR(1024),
	style_url VARCHAR(1024)
) DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci;
