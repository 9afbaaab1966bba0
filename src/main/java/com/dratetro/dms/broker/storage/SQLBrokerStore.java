/*
 * Implements the store over JDBC on an embedded H2 database: the constructor connects and runs
 * schema.sql, and each numbered table maps through StoreTable to an SQL table of key columns plus
 * the XML document. Reads go through select, which builds StoredRecord rows that parse their XML
 * on demand; writes go through AddRecord, UpdateRecord and execute, all on one shared Connection
 * guarded by the instance monitor. The sp... methods build job and batch operations on top:
 * queueing, counting, listing and purging with cascading deletes of job parameters and results.
 * Profile format descriptors live in a side table keyed by profile record id.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.BadDMSXMLException;
import com.dratetro.dms.utils.DMSBase;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.Profile;
import com.dratetro.dms.utils.ProfileWithFD;
import com.dratetro.dms.utils.SimpleInteger;
import com.dratetro.dms.utils.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The store on an embedded H2 database: one SQL table per store table (see schema.sql), each row a
 * record id, the key columns and the document as XML. The state columns of a job are laid over its
 * document when it is read, so a column-only update reads back.
 */
public class SQLBrokerStore implements IBrokerStore {

	private static final Logger logger = Logger.getLogger(SQLBrokerStore.class.getName());

	/** Job states that count as finished: complete, error, cancelled, results accepted. */
	private static final String FINISHED_STATES = "(3, 4, 6, 1000)";

	/**
	 * The one connection every method uses; after construction it is only touched inside
	 * synchronized methods, so statements never interleave on it.
	 */
	private final Connection connection;

	SQLBrokerStore(String databasePath, String user, String password, Properties connectionProperties)
			throws BrokerStoreException {
		// Copies the caller's properties so setting user and password leaves the passed object
		// unchanged; user and password override any entries of the same name.
		Properties info = new Properties();
		if (connectionProperties != null) {
			info.putAll(connectionProperties);
		}
		info.setProperty("user", user);
		info.setProperty("password", password);
		try {
			// The URL is jdbc:h2: plus an absolute path, so H2 opens, or creates, an embedded file
			// database there.
			connection = DriverManager.getConnection("jdbc:h2:" + databasePath, info);
		} catch (SQLException e) {
			throw new BrokerStoreException("Cannot open the database " + databasePath, e);
		}
		// Runs schema.sql on every open, so its statements must accept tables that already exist.
		createTables();
	}

	@Override
	public synchronized void StartSession(boolean cleanStart) throws BrokerStoreException {
		// Without cleanStart nothing happens: the constructor has already created the tables.
		if (cleanStart) {
			try (Statement statement = connection.createStatement()) {
				// ALL holds null for table numbers 5 and 7, hence the check.
				for (StoreTable table : StoreTable.ALL) {
					if (table != null) {
						statement.execute("DROP TABLE IF EXISTS " + table.name);
					}
				}
				// The descriptor side table is not in ALL, so it is dropped by name before
				// createTables rebuilds everything.
				statement.execute("DROP TABLE IF EXISTS format_descriptors");
			} catch (SQLException e) {
				throw new BrokerStoreException("Cannot drop the tables", e);
			}
			createTables();
		}
	}

	@Override
	public synchronized BrokerStoreRecord[] GetRecords(int table, BrokerStoreRecord query, String[] fields)
			throws BrokerStoreException {
		// Throws BrokerStoreException for a table number with no SQL table, such as 5 or 7.
		StoreTable storeTable = StoreTable.of(table);
		// Starting from TRUE lets every filter be appended with AND; a null query, or one with no
		// key field set, selects the whole table.
		StringBuilder where = new StringBuilder("TRUE");
		List<Object> arguments = new ArrayList<Object>();
		if (query != null) {
			Object[] values = StoreTable.values(table, (DMSBase) query);
			// Only the first filters key columns take part, so for jobs priority, submit_time and
			// state_time never filter, and for connections (filters 0) every query returns all
			// rows.
			for (int i = 0; i < storeTable.filters; i++) {
				// Unset fields come back null from StoreTable.values and are skipped; a job state
				// of NO_STATE becomes null there, which is how spSmallJobsList drops the state
				// filter.
				if (values[i] != null) {
					where.append(" AND ").append(storeTable.columns[i]).append(" = ?");
					// The argument list grows in step with the placeholders, so each ? binds the
					// value of its own column.
					arguments.add(values[i]);
				}
			}
		}
		return select(table, where.toString(), arguments, "rec_id");
	}

	@Override
	public BrokerStoreRecord GetRecord(int table, BrokerStoreRecord query) throws BrokerStoreException {
		BrokerStoreRecord[] records = GetRecords(table, query, null);
		// GetRecords never returns an empty array, so index 0 exists whenever the result is not
		// null.
		return records == null ? null : records[0];
	}

	@Override
	public BrokerStoreRecord[] GetRecordsNoDetails(int table, BrokerStoreRecord query, String[] fields)
			throws BrokerStoreException {
		return GetRecords(table, query, fields);
	}

	@Override
	public BrokerStoreRecord[] AllRecords(int table, BrokerStoreRecord query) throws BrokerStoreException {
		return GetRecords(table, query, null);
	}

	/** Stores the document (a ProfileWithFD as its profile, with its descriptors beside it). */
	@Override
	public synchronized int AddRecord(int table, DMSBase document) throws BrokerStoreException {
		StoreTable storeTable = StoreTable.of(table);
		Map<String, String> descriptors = null;
		// A ProfileWithFD is split: the profile goes into the profiles row, and its map of sub-job
		// id to descriptor goes into format_descriptors rows keyed by the new record id.
		if (document instanceof ProfileWithFD) {
			descriptors = ((ProfileWithFD) document).getFDMap();
			document = ((ProfileWithFD) document).getProfile();
		} else if (document instanceof BrokerStoreRecord) {
			// A db... record is stored as its plain superclass copy, so the stored XML is written
			// from the base type, not from the record class.
			document = ((BrokerStoreRecord) document).GetXMLDoc();
		}
		StringBuilder columns = new StringBuilder();
		for (String column : storeTable.columns) {
			columns.append(column).append(", ");
		}
		// For services (one column, name) this builds INSERT INTO services (name, doc) VALUES (?,
		// ?); the last placeholder is always the document.
		String sql = "INSERT INTO " + storeTable.name + " (" + columns + "doc) VALUES ("
				+ "?, ".repeat(storeTable.columns.length) + "?)";
		// RETURN_GENERATED_KEYS lets the generated key be read below; it becomes the record id.
		try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			// The key column values come from the document itself, so the columns and the XML
			// agree at insert time.
			bind(statement, StoreTable.values(table, document));
			statement.setString(storeTable.columns.length + 1, document.toXML());
			statement.executeUpdate();
			int recordID;
			try (ResultSet keys = statement.getGeneratedKeys()) {
				// Only one generated key row is read; its first column is the record id.
				keys.next();
				recordID = keys.getInt(1);
			}
			// Each descriptor is one more insert after the profile row exists, keyed by the record
			// id just generated.
			if (descriptors != null) {
				for (Map.Entry<String, String> descriptor : descriptors.entrySet()) {
					execute("INSERT INTO format_descriptors (profile_rec_id, sub_job_id, fd) VALUES (?, ?, ?)",
							recordID, descriptor.getKey(), descriptor.getValue());
				}
			}
			return recordID;
		} catch (SQLException e) {
			throw new BrokerStoreException("Cannot add to " + storeTable.name, e);
		}
	}

	/**
	 * Rewrites the record's document and key columns; when the stored document is of the record's
	 * class or a subclass of it, the record is copied over it, so fields of the subclass stay. A
	 * column-only dbJobInfo writes the key columns alone.
	 */
	@Override
	public synchronized void UpdateRecord(int table, int recordID, BrokerStoreRecord record) throws BrokerStoreException {
		StoreTable storeTable = StoreTable.of(table);
		// Only a record built by new dbJobInfo(job) takes the columns-only path.
		boolean columnsOnly = record instanceof dbJobInfo && ((dbJobInfo) record).isColumnsOnly();
		// For a dbJobInfo this is a JobInfo or a JobInfo2 copy, depending on whether the source
		// job was a JobInfo2.
		DMSBase document = record.GetXMLDoc();
		if (!columnsOnly) {
			// Reads the current row to merge into; when the row is missing, the document stays as
			// given and the UPDATE below matches nothing.
			BrokerStoreRecord[] stored = select(table, "rec_id = ?", Arrays.<Object>asList(recordID), "rec_id");
			DMSBase storedDocument = stored == null ? null : stored[0].GetXMLDoc();
			// Example: a stored JobInfo2 updated with a plain JobInfo is merged, but a stored
			// JobInfo updated with a JobInfo2 fails the instance test and is replaced wholesale.
			if (storedDocument != null && document.getClass().isInstance(storedDocument)) {
				storedDocument.copy(document);
				document = storedDocument;
			}
		}
		StringBuilder set = new StringBuilder();
		for (String column : storeTable.columns) {
			set.append(column).append(" = ?, ");
		}
		// Key columns are recomputed from the final document, so a columns-only update still
		// writes every key column, with null for each unset field.
		Object[] values = StoreTable.values(table, document);
		// The arguments follow the SQL order: the key columns, then doc, then rec_id for the
		// WHERE.
		Object[] arguments = Arrays.copyOf(values, values.length + 2);
		arguments[values.length] = columnsOnly ? null : document.toXML();
		arguments[values.length + 1] = recordID;
		// With a null doc argument, COALESCE keeps the stored XML; that is how a columns-only
		// update leaves the document alone, while the state columns override it on read.
		execute("UPDATE " + storeTable.name + " SET " + set + "doc = " + (columnsOnly ? "COALESCE(?, doc)" : "?")
				+ " WHERE rec_id = ?", arguments);
	}

	@Override
	public void DeleteRecord(int table, int recordID) throws BrokerStoreException {
		execute("DELETE FROM " + StoreTable.of(table).name + " WHERE rec_id = ?", recordID);
	}

	@Override
	public void DeleteRecords(int table, int[] recordIDs) throws BrokerStoreException {
		// Each id is deleted by its own statement; a failure ends the loop, so later ids are not
		// attempted.
		for (int recordID : recordIDs) {
			DeleteRecord(table, recordID);
		}
	}

	/** The share of a batch's sub-jobs that are finished (states 3, 4, 6 and 1000), in percent; 0 without sub-jobs. */
	public synchronized double spCalculateBatchPercentageDone(String batchID, Object unused) {
		// A CASE without ELSE yields NULL for unfinished rows, and COUNT skips NULLs, so the
		// second count covers only finished sub-jobs.
		try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*), COUNT(CASE WHEN state IN "
				+ FINISHED_STATES + " THEN 1 END) FROM jobs WHERE batch_id = ?")) {
			statement.setString(1, batchID);
			try (ResultSet result = statement.executeQuery()) {
				result.next();
				int total = result.getInt(1);
				// Example: 8 sub-jobs with 3 finished give 3 * 100.0 / 8 = 37.5; the 100.0 keeps
				// the division in floating point.
				return total == 0 ? 0 : result.getInt(2) * 100.0 / total;
			}
		} catch (SQLException e) {
			// Errors are logged and reported as 0, the same as a batch without sub-jobs.
			logger.log(Level.SEVERE, "Cannot count the sub-jobs of " + batchID, e);
			return 0;
		}
	}

	/** Moves the held (state 0) sub-jobs of a batch to queued (state 1). */
	public void spMoveBatchJobsToQueued(String batchID, long nowMillis) throws BrokerStoreException {
		// state_time records the move; purges later measure age from it, and reads lay it over the
		// document.
		execute("UPDATE jobs SET state = 1, state_time = ? WHERE batch_id = ? AND state = 0", nowMillis, batchID);
	}

	/** The queued jobs of the service (of every service when null), by priority, then submit time; null if none. */
	public BrokerStoreRecord[] spListRequests(String serviceName) throws BrokerStoreException {
		List<Object> arguments = new ArrayList<Object>();
		String where = "state = 1";
		if (serviceName != null) {
			where += " AND service = ?";
			arguments.add(serviceName);
		}
		// Priority ascending, then submit time, then rec_id gives a fixed queue order even for
		// equal priority and time.
		return select(StoreTable.JOBS, where, arguments, "priority, submit_time, rec_id");
	}

	/** The number of jobs; -1 when the store fails. */
	public synchronized int spCountJobs() {
		// Returns -1 on failure, so callers can tell a failure from an empty table.
		try (Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM jobs")) {
			result.next();
			return result.getInt(1);
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Cannot count the jobs", e);
			return -1;
		}
	}

	/**
	 * Purges finished jobs whose state last changed more than the given number of days ago, oldest
	 * first and at most maxResultCount of them (all when it is not positive); returns how many.
	 */
	public int spAutoPurgeJobs(int purgeDaysThreshold, int maxResultCount) throws BrokerStoreException {
		// The long literal keeps the day product in long arithmetic: 30 days is 2592000000 ms,
		// past the int range.
		long cutoff = new Date().getTime() - purgeDaysThreshold * 86400000L;
		// Oldest state change first, so the cap below drops the newest candidates.
		BrokerStoreRecord[] records = select(StoreTable.JOBS, "state IN " + FINISHED_STATES + " AND state_time < ?",
				Arrays.<Object>asList(cutoff), "state_time, rec_id");
		List<BrokerStoreRecord> purged = new ArrayList<BrokerStoreRecord>();
		// A maxResultCount of 0 or less means no cap; for example, 10 candidates with a cap of 3
		// purge the three oldest.
		for (int i = 0; records != null && i < records.length && (maxResultCount <= 0 || i < maxResultCount); i++) {
			purged.add(records[i]);
		}
		return deleteJobs(purged);
	}

	/**
	 * Purges the jobs of the service and user (each null for all) whose state is in the purge flags
	 * (1 queued, 2 done, 4 failed, 8 cancelled; 0 for every state), with their parameter and result
	 * records; returns how many jobs.
	 */
	public int spPurgeJobs(int purgeFlags, String serviceName, String userTag) throws BrokerStoreException {
		dbJobInfo query = new dbJobInfo();
		query.setService(serviceName);
		query.setUser(userTag);
		// Translates the flag bits to JobInfo state masks: flag 1 to 0x2, 2 to 0x88, 4 to 0x110
		// and 8 to 0x40, so flags 6 give 0x198.
		int mask = ((purgeFlags & 1) != 0 ? 0x2 : 0) | ((purgeFlags & 2) != 0 ? 0x88 : 0) | ((purgeFlags & 4) != 0 ? 0x110 : 0)
				| ((purgeFlags & 8) != 0 ? 0x40 : 0);
		// Service and user narrow the SQL; state is tested on each document below.
		BrokerStoreRecord[] records = GetRecords(StoreTable.JOBS, query, null);
		List<BrokerStoreRecord> purged = new ArrayList<BrokerStoreRecord>();
		for (int i = 0; records != null && i < records.length; i++) {
			JobInfo job = (JobInfo) records[i].GetXMLDoc();
			// Flags 0 purge every matching job without reading its state; otherwise a job whose
			// document cannot be read is skipped.
			if (purgeFlags == 0 || job != null && job.testState(mask)) {
				purged.add(records[i]);
			}
		}
		return deleteJobs(purged);
	}

	/** Deletes the job with this id, with its parameter and result records; returns how many jobs. */
	public int spDeleteJob(String jobID) throws BrokerStoreException {
		dbJobInfo query = new dbJobInfo();
		// Matches the job_id column against the text form of the id.
		query.setID(new JobID(jobID));
		BrokerStoreRecord[] records = GetRecords(StoreTable.JOBS, query, null);
		// When nothing matches, nothing is purged and the result is 0.
		return deleteJobs(records == null ? new ArrayList<BrokerStoreRecord>() : Arrays.asList(records));
	}

	/**
	 * The jobs that match the query but for its state, with states 3 and 4 keeping the jobs in that
	 * state and the accepted ones (1000) without and with a job error; the count goes into countOut.
	 */
	public BrokerStoreRecord[] spSmallJobsList(int table, dbJobInfo query, String[] fields, Vector<Integer> countOut)
			throws BrokerStoreException {
		// The requested state is saved and the query's state cleared, so the SQL returns every
		// state and the state test happens below; the caller's query object is left with NO_STATE.
		int state = query.getState();
		query.setState(JobInfo.NO_STATE);
		BrokerStoreRecord[] records = GetRecords(table, query, fields);
		List<BrokerStoreRecord> kept = new ArrayList<BrokerStoreRecord>();
		for (int i = 0; records != null && i < records.length; i++) {
			JobInfo job = (JobInfo) records[i].GetXMLDoc();
			// Any requested state other than 3 or 4 keeps every row, unreadable ones included; for
			// 3 the accepted jobs kept are those with bit 0x80 set, for 4 those with 0x100.
			if (state != 3 && state != 4 || job != null && (job.getState() == state
					|| job.getState() == 1000 && job.testState(state == 3 ? 0x80 : 0x100))) {
				kept.add(records[i]);
			}
		}
		// Each call appends exactly one element to countOut, the kept count, even when it is 0.
		countOut.addElement(kept.size());
		return kept.isEmpty() ? null : kept.toArray(new BrokerStoreRecord[0]);
	}

	/** Deletes the format descriptors stored with the profile record. */
	public void spDeleteFormatDescriptor(int profileRecordID) throws BrokerStoreException {
		execute("DELETE FROM format_descriptors WHERE profile_rec_id = ?", profileRecordID);
	}

	/** Resets every profile's connected providers: none, with no names. */
	public synchronized void initializeProfileTable() throws BrokerStoreException {
		// Reads table 12 whole and rewrites each readable profile's XML directly, without
		// UpdateRecord's merge and without touching the key columns.
		BrokerStoreRecord[] records = GetRecords(12, null, null);
		for (int i = 0; records != null && i < records.length; i++) {
			Profile profile = (Profile) records[i].GetXMLDoc();
			if (profile != null) {
				profile.iCompatibleConnectedProviders = new SimpleInteger(0);
				profile.iConnectedProviderNames = "";
				execute("UPDATE profiles SET doc = ? WHERE rec_id = ?", profile.toXML(), records[i].GetRecID());
			}
		}
	}

	/**
	 * The document is read before the row is deleted, so the job id is still available for the
	 * deletes of parameters and results by job_id.
	 */
	private int deleteJobs(List<BrokerStoreRecord> records) throws BrokerStoreException {
		for (BrokerStoreRecord record : records) {
			JobInfo job = (JobInfo) record.GetXMLDoc();
			DeleteRecord(StoreTable.JOBS, record.GetRecID());
			if (job != null && job.getID() != null) {
				execute("DELETE FROM job_parameters WHERE job_id = ?", job.getID().toString());
				execute("DELETE FROM job_results WHERE job_id = ?", job.getID().toString());
			}
		}
		// Counts every record handed in, including those whose document could not be read.
		return records.size();
	}

	private synchronized BrokerStoreRecord[] select(int table, String where, List<Object> arguments, String order)
			throws BrokerStoreException {
		// Only job rows carry state columns; they are read as columns 3 and 4 and laid over the
		// parsed document.
		String stateColumns = table == StoreTable.JOBS ? ", state, state_time" : "";
		// The where and order texts are spliced as SQL; only values go through the ? arguments.
		String sql = "SELECT rec_id, doc" + stateColumns + " FROM " + StoreTable.of(table).name + " WHERE " + where
				+ " ORDER BY " + order;
		List<BrokerStoreRecord> records = new ArrayList<BrokerStoreRecord>();
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, arguments.toArray());
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					// getObject keeps SQL NULL as null instead of 0, so an unset state does not
					// override the document.
					Integer state = stateColumns.isEmpty() ? null : (Integer) result.getObject(3);
					Long stateTime = stateColumns.isEmpty() ? null : (Long) result.getObject(4);
					records.add(new StoredRecord(result.getInt(1), result.getString(2), state, stateTime));
				}
			}
		} catch (SQLException e) {
			throw new BrokerStoreException("Cannot read " + StoreTable.of(table).name, e);
		}
		// An empty result becomes null, the IBrokerStore convention callers check for.
		return records.isEmpty() ? null : records.toArray(new BrokerStoreRecord[0]);
	}

	private synchronized void execute(String sql, Object... arguments) throws BrokerStoreException {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, arguments);
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new BrokerStoreException("Cannot run " + sql, e);
		}
	}

	/**
	 * JDBC parameter indexes start at 1.
	 */
	private static void bind(PreparedStatement statement, Object[] arguments) throws SQLException {
		for (int i = 0; i < arguments.length; i++) {
			statement.setObject(i + 1, arguments[i]);
		}
	}

	private void createTables() throws BrokerStoreException {
		// schema.sql is looked up beside this class, in the same package.
		try (InputStream in = SQLBrokerStore.class.getResourceAsStream("schema.sql");
				Statement statement = connection.createStatement()) {
			// Whole-line -- comments are stripped first, because a semicolon inside one would
			// otherwise split a statement; statements are split on every semicolon, so none may
			// contain one in a string.
			String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			for (String sql : schema.split(";")) {
				// Blank pieces, such as the one after the final semicolon, are skipped.
				if (!sql.isBlank()) {
					statement.execute(sql);
				}
			}
		} catch (IOException | SQLException e) {
			throw new BrokerStoreException("Cannot create the tables", e);
		}
	}

	/** A stored row: its record id, its document's XML and, for a job, its state columns. */
	private static final class StoredRecord implements BrokerStoreRecord {

		private final int recordID;
		private final String xml;
		/**
		 * Null for tables other than jobs, and for a job whose column is SQL NULL.
		 */
		private final Integer state;
		private final Long stateTime;

		StoredRecord(int recordID, String xml, Integer state, Long stateTime) {
			this.recordID = recordID;
			this.xml = xml;
			this.state = state;
			this.stateTime = stateTime;
		}

		@Override
		public int GetRecID() {
			return recordID;
		}

		/** A fresh copy of the document, with a job's state columns laid over it; null if unreadable. */
		@Override
		public DMSBase GetXMLDoc() {
			try {
				// The XML is parsed anew on every call, so each caller gets its own document and
				// may change it.
				DMSBase document = xml == null ? null : new XMLParser(xml).getObject();
				// The columns win over the XML, since a columns-only update changes only them.
				if (document instanceof JobInfo && state != null) {
					((JobInfo) document).setState(state);
				}
				if (document instanceof JobInfo && stateTime != null) {
					((JobInfo) document).setStateTime(new Date(stateTime));
				}
				return document;
			} catch (BadDMSXMLException e) {
				logger.log(Level.SEVERE, "Unreadable record " + recordID, e);
				return null;
			}
		}
	}
}
