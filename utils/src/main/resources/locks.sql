-- MysqlResourceLocker 的锁表：每行一个桶，barrel 存该桶内的锁(JSON 对象)。
-- 行数不少于 slotSize(默认 10)。
CREATE TABLE IF NOT EXISTS locks (
    id     BIGINT PRIMARY KEY,
    barrel JSON NOT NULL
);

INSERT IGNORE INTO locks (id, barrel) VALUES
    (1, '{}'), (2, '{}'), (3, '{}'), (4, '{}'), (5, '{}'),
    (6, '{}'), (7, '{}'), (8, '{}'), (9, '{}'), (10, '{}');
