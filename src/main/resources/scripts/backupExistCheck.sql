-- Succeeds when the dump file (parameter 1) is in the directory object (parameter 2), and raises
-- an error when it is not.
DECLARE
	dump_file VARCHAR2(4000) := ?;
	directory_name VARCHAR2(128) := ?;
	file_exists BOOLEAN;
	file_length NUMBER;
	block_size BINARY_INTEGER;
BEGIN
	UTL_FILE.FGETATTR(directory_name, dump_file, file_exists, file_length, block_size);
	IF NOT file_exists THEN
		RAISE_APPLICATION_ERROR(-20001, 'Backup file ' || dump_file || ' not found in directory ' || directory_name);
	END IF;
END;
/
