-- Makes res/raw/feeds, the empty feed directory that FeedDatabase copies on first use:
--   sqlite3 src/main/res/raw/feeds < src/main/sql/feeds.sql
-- Each key lets replaceOrThrow replace the row that a feed saved again conflicts with.
CREATE TABLE feeds (id TEXT PRIMARY KEY, name TEXT, status TEXT, listenerCount INTEGER, genre TEXT,
    bitrate TEXT, host TEXT, mountPoint TEXT, lastmodified INTEGER);
CREATE TABLE locations (id TEXT PRIMARY KEY, name TEXT, details TEXT, stateId TEXT, stateCode TEXT,
    stateName TEXT, countryId TEXT, countryCode TEXT, countryName TEXT, latitude REAL, longitude REAL,
    lastmodified INTEGER);
CREATE TABLE feedlocations (feedId TEXT, locationId TEXT, lastmodified INTEGER,
    PRIMARY KEY (feedId, locationId));
