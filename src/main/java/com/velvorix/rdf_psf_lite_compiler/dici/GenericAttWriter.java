/*
 * Writes lists of key/value attribute pairs, each tagged with a numeric id, into one table, one
 * row per pair, numbered by SEQ_NUM. addGenericAttributes queues each list with its id, the writer
 * thread drains them through writeToDB, and building the writer drops and recreates the table.
 */
package com.velvorix.rdf_psf_lite_compiler.dici;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GenericAttWriter extends DICIWriter {

	public GenericAttWriter(String packageName0, Map theMap,
			String tableName0, String uniqueIdName,ThreadGroup group) throws SQLException {
		super(packageName0, theMap,group);
		// A null table or id column name keeps the field default, DICI_VIRT_CONNS_Atts or UID,
		// which is already set because field initializers run before this line.
		tableName = tableName0 == null ? tableName : tableName0;
		this.uniqueIdName = uniqueIdName == null ? this.uniqueIdName
				: uniqueIdName;
		initWriter();
		setThreadName();
	}
	
	@Override
	protected void setThreadName(){//overriding
		setName(getClass().getName() + " " + packageName+" "+tableName);
	}
	@Override
	void initWriter() throws SQLException {
		String initSql,statementStart;
		statementStart="Insert into "+tableName+" ("+uniqueIdName+", SEQ_NUM, ATTRIBUTE_TYPE, ATTRIBUTE_VALUE) values (";
		try {
			initSql= "drop table " + tableName + " ";
			// The drop ignores errors, so the create that follows still runs when the table does
			// not exist yet.
			map.sqlUpdateIgnoreErrors(initSql);
			map.commit();
			initSql=			
				"create table "+tableName+"("+
				uniqueIdName+""+
				" NUMBER(10)"+
				",SEQ_NUM          NUMBER(5)"+
				",ATTRIBUTE_TYPE   VARCHAR2(245 CHAR)"+
				",ATTRIBUTE_VALUE  VARCHAR2(265 CHAR)"+
				");";
			map.sqlUpdate(initSql);
		} catch (SQLException ex) {
			log.error("Cannot create table " + tableName, ex);
			throw ex;
		}
		//PREPARING THE STATEMENT
		initSql="";
		try {
			initSql = statementStart
			+ " ? , ? , ? , ? );";
			prepareStatement(initSql);
		} catch (SQLException sqlex) {
			log
					.error(
							"The exception about occurred while preparing the following statement:\n\t\t"
									+ initSql, sqlex);
			throw sqlex;
		}
	}

	public synchronized void writeToDB() throws SQLException {
		if (buffer.isEmpty())
			return;
		// The list and id queues are used as a pair. Both are added together in
		// addGenericAttributes and removed together here, each under the writer's lock, so their
		// order stays the same.
		LinkedList<PairOfStrings> currentList = buffer.remove();		
		long currentId = idBuffer.remove();
		PairOfStrings currentPair;
		// SEQ_NUM is the position in the list: three pairs for id 42 become rows (42,0), (42,1)
		// and (42,2), each with its key and value.
		for (int i=0;i<currentList.size();i++){
			prepStatement.setLong(1, currentId);
			prepStatement.setInt(2, i);
			currentPair=currentList.get(i);
			prepStatement.setString(3,currentPair.key);
			prepStatement.setString(4,currentPair.value);
			prepStatement.executeUpdate();
		}
		commit(false);
	}

	public boolean isBufferEmpty() {
		return buffer.isEmpty();
	}
	
	protected synchronized void addGenericAttributes(LinkedList<PairOfStrings> genericAtts, long uniqueId){
		// Ids of zero or below, such as the -1 that DICIPoint.getIDasLong returns on failure, and
		// null or empty lists are dropped without a log entry.
		if ((uniqueId>0)&&(genericAtts!=null)&&(genericAtts.size()!=0)){
			buffer.add(genericAtts);
			idBuffer.add(uniqueId);
		}
	}

	private String uniqueIdName="UID";
	private String tableName = "DICI_VIRT_CONNS_Atts";

	private ConcurrentLinkedQueue<Long> idBuffer = new ConcurrentLinkedQueue<Long>();
	private ConcurrentLinkedQueue<LinkedList<PairOfStrings>> buffer = new ConcurrentLinkedQueue<LinkedList<PairOfStrings>>();

}
