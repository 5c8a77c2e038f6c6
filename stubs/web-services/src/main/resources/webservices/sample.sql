-- The sample store of the PHP data script and Cloud SQL agent stand-ins: loaded into their
-- database when it has no tables yet.
CREATE TABLE region (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(40) NOT NULL
);
CREATE TABLE sale (
  id INT NOT NULL PRIMARY KEY,
  region_id INT,
  product VARCHAR(60),
  quantity INT,
  amount DECIMAL(10,2),
  sold_at DATETIME,
  note TEXT,
  CONSTRAINT fk_sale_region FOREIGN KEY (region_id) REFERENCES region (id)
);
INSERT INTO region (id, name) VALUES (1, 'North'), (2, 'South'), (3, 'East');
INSERT INTO sale (id, region_id, product, quantity, amount, sold_at, note) VALUES
  (1, 1, 'Desk lamp', 3, 59.97, '2024-01-08 09:15:00', NULL),
  (2, 1, 'Notebook', 20, 45.00, '2024-01-20 14:02:00', 'bulk order'),
  (3, 2, 'Desk lamp', 1, 19.99, '2024-02-03 11:40:00', NULL),
  (4, 2, 'Stapler', 5, 37.50, '2024-02-17 16:25:00', 'two lines\nof note'),
  (5, 3, 'Notebook', 8, 18.00, '2024-03-01 08:05:00', NULL),
  (6, 3, 'Stapler', 2, 15.00, '2024-03-22 10:30:00', 'said "urgent"'),
  (7, NULL, 'Desk lamp', 2, 39.98, '2024-03-29 17:45:00', 'no region');
CREATE VIEW sale_by_region AS
  SELECT r.name AS region, SUM(s.amount) AS total FROM sale s JOIN region r ON r.id = s.region_id GROUP BY r.name;
