CREATE TABLE IF NOT EXISTS wp_currency (
  code CHAR(3) PRIMARY KEY,
  description VARCHAR(64),
  symbol VARCHAR(32),
  pattern VARCHAR(32) NOT NULL,
  separator CHAR(1),
  settle BOOLEAN,
  valid BOOLEAN
);
