-- Database ffhelper: the tables that SqlThread and ClientThread read and write.
CREATE DATABASE IF NOT EXISTS ffhelper CHARACTER SET utf8mb4;
USE ffhelper;

CREATE TABLE IF NOT EXISTS base (
    count     VARCHAR(40) NOT NULL PRIMARY KEY,
    devid     VARCHAR(255),
    firlogin  VARCHAR(255),
    lastlogin VARCHAR(255),
    logintime INT NOT NULL DEFAULT 0,
    paynum    VARCHAR(255),
    paydate   VARCHAR(32),
    hostget   INT,
    payok     INT,
    prget     INT,
    prtext    TEXT,
    payokdate VARCHAR(32),
    activenum VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS notice (
    tzorder INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    content TEXT,
    date    VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS page (
    pageindex VARCHAR(16) NOT NULL PRIMARY KEY,
    version   INT NOT NULL DEFAULT 0,
    link      TEXT,
    date      VARCHAR(32)
);

INSERT IGNORE INTO page (pageindex) VALUES ('pageone'), ('pagetwo'), ('pagethr');
