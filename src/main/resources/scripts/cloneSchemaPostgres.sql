-- clone_schema(source_schema, dest_schema, include_recs, ddl_only) creates dest_schema as a copy of
-- source_schema: sequences with their current values, tables with columns, defaults, constraints and
-- indexes, rows when include_recs is true and ddl_only false, foreign keys and views.
-- Definitions are read with search_path set to the source and run with it set to the copy, so the
-- source's own names resolve to the copy and nothing in the copy depends on the source schema.
CREATE OR REPLACE FUNCTION clone_schema(source_schema text, dest_schema text, include_recs boolean, ddl_only boolean)
RETURNS void LANGUAGE plpgsql SET search_path = pg_catalog AS $$
DECLARE
	ddl text[] := ARRAY[]::text[];
	stmt text;
BEGIN
	EXECUTE format('CREATE SCHEMA %I', dest_schema);
	PERFORM set_config('search_path', quote_ident(source_schema), true);

	-- sequences, except those that identity columns own and create for themselves
	SELECT ddl || coalesce(array_agg(format('CREATE SEQUENCE %I AS %s INCREMENT %s MINVALUE %s MAXVALUE %s START %s CACHE %s %s',
			s.sequencename, s.data_type, s.increment_by, s.min_value, s.max_value, s.start_value, s.cache_size,
			CASE WHEN s.cycle THEN 'CYCLE' ELSE 'NO CYCLE' END)
			|| CASE WHEN s.last_value IS NULL THEN '' ELSE format('; SELECT setval(%L, %s)', quote_ident(s.sequencename), s.last_value) END
			ORDER BY s.sequencename), ARRAY[]::text[])
		INTO ddl
		FROM pg_sequences s
		WHERE s.schemaname = source_schema
		AND NOT EXISTS (SELECT 1 FROM pg_depend d WHERE d.objid = format('%I.%I', s.schemaname, s.sequencename)::regclass AND d.deptype = 'i');

	-- tables with their defaults, and their rows
	SELECT ddl || coalesce(array_agg(format('CREATE TABLE %I (LIKE %I.%I INCLUDING ALL)', c.relname, source_schema, c.relname)
			|| coalesce((SELECT string_agg(format('; ALTER TABLE %I ALTER COLUMN %I SET DEFAULT %s', c.relname, a.attname, pg_get_expr(ad.adbin, ad.adrelid)), '')
				FROM pg_attrdef ad JOIN pg_attribute a ON a.attrelid = ad.adrelid AND a.attnum = ad.adnum
				WHERE ad.adrelid = c.oid AND a.attgenerated = ''), '')
			|| CASE WHEN include_recs AND NOT ddl_only THEN
				(SELECT format('; INSERT INTO %I (%s) OVERRIDING SYSTEM VALUE SELECT %s FROM %I.%I', c.relname, cols, cols, source_schema, c.relname)
					FROM (SELECT string_agg(quote_ident(a.attname), ', ' ORDER BY a.attnum) AS cols FROM pg_attribute a
						WHERE a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped AND a.attgenerated = '') t)
				ELSE '' END
			ORDER BY c.relname), ARRAY[]::text[])
		INTO ddl
		FROM pg_class c
		WHERE c.relnamespace = source_schema::regnamespace AND c.relkind = 'r';

	-- identity sequences take the source's current values, serial sequences their owning columns
	SELECT ddl || coalesce(array_agg(CASE WHEN d.deptype = 'i'
			THEN format('SELECT setval(pg_get_serial_sequence(%L, %L), %s)', quote_ident(t.relname), a.attname, s.last_value)
			ELSE format('ALTER SEQUENCE %I OWNED BY %I.%I', s.sequencename, t.relname, a.attname) END), ARRAY[]::text[])
		INTO ddl
		FROM pg_sequences s
		JOIN pg_depend d ON d.objid = format('%I.%I', s.schemaname, s.sequencename)::regclass AND d.deptype IN ('a', 'i')
		JOIN pg_class t ON t.oid = d.refobjid
		JOIN pg_attribute a ON a.attrelid = d.refobjid AND a.attnum = d.refobjsubid
		WHERE s.schemaname = source_schema AND (d.deptype = 'a' OR s.last_value IS NOT NULL);

	-- foreign keys once all rows are in, then views in the order they were made
	SELECT ddl || coalesce(array_agg(format('ALTER TABLE %I ADD CONSTRAINT %I %s', t.relname, k.conname, pg_get_constraintdef(k.oid)) ORDER BY k.oid), ARRAY[]::text[])
		INTO ddl
		FROM pg_constraint k JOIN pg_class t ON t.oid = k.conrelid
		WHERE k.contype = 'f' AND t.relnamespace = source_schema::regnamespace;
	SELECT ddl || coalesce(array_agg(format('CREATE VIEW %I AS %s', v.relname, pg_get_viewdef(v.oid)) ORDER BY v.oid), ARRAY[]::text[])
		INTO ddl
		FROM pg_class v
		WHERE v.relnamespace = source_schema::regnamespace AND v.relkind = 'v';

	PERFORM set_config('search_path', quote_ident(dest_schema), true);
	FOREACH stmt IN ARRAY ddl LOOP
		EXECUTE stmt;
	END LOOP;
END;
$$;
