/*
 * Contract between the broker and its persistent store: tables are addressed by number, queries
 * are db... records whose set key fields filter, and every read and write may throw
 * BrokerStoreException. StartSession is where all tables may be reset. The records returned carry
 * their record id, which later UpdateRecord and DeleteRecord calls take.
 */
package com.dratetro.dms.broker.storage;

import com.dratetro.dms.utils.DMSBase;

/**
 * The broker's store of documents, in numbered tables: 0 jobs, 1 connections, 2 services,
 * 3 providers, 4 messages, 6 users, 8 and 9 service input and output parameters, 10 job parameters,
 * 11 job results, 12 profiles. A query is a db... record: the key fields it sets filter, null means
 * every record. Lookups return null, never an empty array, when nothing matches, in record-id order.
 */
public interface IBrokerStore {

	/** Starts work on the store; cleanStart recreates every table empty. */
	void StartSession(boolean cleanStart) throws BrokerStoreException;

	/**
	 * The query narrows the rows; fields names what the caller will read from them.
	 */
	BrokerStoreRecord[] GetRecords(int table, BrokerStoreRecord query, String[] fields) throws BrokerStoreException;

	/** The first record that matches, or null. */
	BrokerStoreRecord GetRecord(int table, BrokerStoreRecord query) throws BrokerStoreException;

	/** Like GetRecords; the caller reads only the named fields. */
	BrokerStoreRecord[] GetRecordsNoDetails(int table, BrokerStoreRecord query, String[] fields) throws BrokerStoreException;

	/**
	 * Every record that matches the query, with no field selection.
	 */
	BrokerStoreRecord[] AllRecords(int table, BrokerStoreRecord query) throws BrokerStoreException;

	/** Stores the document and returns its record id. */
	int AddRecord(int table, DMSBase document) throws BrokerStoreException;

	/**
	 * recordID is the value AddRecord returned or GetRecID gives for a stored record.
	 */
	void UpdateRecord(int table, int recordID, BrokerStoreRecord record) throws BrokerStoreException;

	/**
	 * recordID is the value AddRecord returned or GetRecID gives.
	 */
	void DeleteRecord(int table, int recordID) throws BrokerStoreException;

	void DeleteRecords(int table, int[] recordIDs) throws BrokerStoreException;
}
