-- The program's schemas (constant/DatabaseSchema); tables come with the DAOs that use them.
CREATE DATABASE IF NOT EXISTS credits DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS consumer_crecord DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS developer_app DEFAULT CHARACTER SET utf8mb4;
