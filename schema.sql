-- Tables of the mailing list service (PostgreSQL). Names as al.db.tablename and addr.db.tablename say.

CREATE TABLE IF NOT EXISTS addresslist (
	id SERIAL PRIMARY KEY,
	app INTEGER NOT NULL,
	name VARCHAR(255) NOT NULL,
	mode VARCHAR(50),
	altype VARCHAR(50) NOT NULL,
	istmp BOOLEAN NOT NULL DEFAULT false,
	description TEXT,
	subtemplate TEXT,
	bodytemplate TEXT,
	isactive BOOLEAN NOT NULL DEFAULT true,
	created_by INTEGER,
	created_at TIMESTAMP,
	created_ip VARCHAR(64),
	updated_by INTEGER,
	updated_at TIMESTAMP,
	updated_ip VARCHAR(64),
	deactivated_by INTEGER,
	deactivated_at TIMESTAMP,
	deactivated_ip VARCHAR(64)
);

-- al, sub and unsub are keyed by <app>_<address list id>; tags and profile are free JSON objects.
CREATE TABLE IF NOT EXISTS addr (
	id SERIAL PRIMARY KEY,
	emailaddr VARCHAR(320) NOT NULL,
	isactive BOOLEAN NOT NULL DEFAULT true,
	al JSONB NOT NULL DEFAULT '{}',
	sub JSONB NOT NULL DEFAULT '{}',
	tags JSONB NOT NULL DEFAULT '{}',
	profile JSONB NOT NULL DEFAULT '{}',
	unsub JSONB NOT NULL DEFAULT '{}',
	domain VARCHAR(255),
	uid VARCHAR(64),
	created_at TIMESTAMP,
	created_by INTEGER,
	created_ip VARCHAR(64),
	updated_at TIMESTAMP,
	updated_by INTEGER,
	updated_ip VARCHAR(64)
);
