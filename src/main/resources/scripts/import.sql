-- Data Pump import of the schema (parameter 1) from the dump file (parameter 3) in the directory
-- object (parameter 2), replacing the schema's existing tables; waits for the job to finish.
DECLARE
	schema_name VARCHAR2(128) := ?;
	directory_name VARCHAR2(128) := ?;
	dump_file VARCHAR2(4000) := ?;
	handle NUMBER;
	job_state VARCHAR2(30);
BEGIN
	handle := DBMS_DATAPUMP.OPEN(operation => 'IMPORT', job_mode => 'SCHEMA');
	DBMS_DATAPUMP.ADD_FILE(handle => handle, filename => dump_file, directory => directory_name);
	DBMS_DATAPUMP.METADATA_FILTER(handle => handle, name => 'SCHEMA_EXPR', value => 'IN (' || DBMS_ASSERT.ENQUOTE_LITERAL(schema_name) || ')');
	DBMS_DATAPUMP.SET_PARAMETER(handle => handle, name => 'TABLE_EXISTS_ACTION', value => 'REPLACE');
	DBMS_DATAPUMP.START_JOB(handle);
	DBMS_DATAPUMP.WAIT_FOR_JOB(handle, job_state);
	IF job_state <> 'COMPLETED' THEN
		RAISE_APPLICATION_ERROR(-20003, 'Import of ' || schema_name || ' ended in state ' || job_state);
	END IF;
END;
/
