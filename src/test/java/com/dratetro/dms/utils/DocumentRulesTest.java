/*
 * Checks the document classes the broker exchanges, with no broker running. XML output and
 * XMLParser must round-trip nested documents and lists, and bad XML is refused with
 * BadDMSXMLException. DMSResult, Password, parameter lists, JobInfo state masks and updates are
 * checked on their own.
 */
package com.dratetro.dms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DocumentRulesTest {

	@Test
	void xmlRoundTripKeepsNestedDocumentsAndLists() throws Exception {
		JobInfo2 job = new JobInfo2();
		job.setID(new JobID("42.1"));
		job.setBatchID(new JobID("B42"));
		job.setName("a <b> & c");
		job.setState(4);
		job.setSubmitTime(new Date(1234567L));
		job.setJobError(new JobError("disk full"));
		job.iStatus = new JobStatus();
		job.iStatus.setPercentDone(37.5);
		job.setNotify(new NotifyInfo(1, "ops@example.com", true, false));
		job.setNumOfRetry(new SimpleInteger(2));

		// XMLParser picks the class from the root element, so the result is cast back to JobInfo2.
		DMSBase parsed = new XMLParser(job.toXML()).getObject();

		assertTrue(parsed instanceof JobInfo2);
		JobInfo2 back = (JobInfo2) parsed;
		// The parsed copy serializes to the same XML, and the name with <, > and & comes back
		// unchanged.
		assertEquals(job.toXML(), back.toXML());
		assertEquals("a <b> & c", back.getName());
		assertEquals(37.5, back.iStatus.iPercentDone);
		// JobError compares equal to its plain message text.
		assertTrue(back.getJobError().equals("disk full"));
		assertEquals("ops@example.com", back.getNotify().getAddress());
		assertEquals(2, back.getNumOfRetry().intValue());

		String sdf = "<ServiceDefinition><iInfo><iName>com.example.echo</iName><iVersion>1.0</iVersion>"
				+ "<iRequiredParameterTypes><String>clip</String></iRequiredParameterTypes></iInfo>"
				+ "<iInputs><iList><Parameter><iName>Source</iName></Parameter><Parameter><iName>Target</iName>"
				+ "<iValue>x</iValue></Parameter></iList></iInputs>"
				+ "<iOutputs><iList><Parameter><iName>Result</iName></Parameter></iList></iOutputs></ServiceDefinition>";
		ServiceDefinition definition = (ServiceDefinition) new XMLParser(sdf).getObject();
		assertEquals("com.example.echo", definition.getInfo().getName());
		// Required parameter types come back as a list of strings, and input order is kept, so
		// Target is second.
		assertEquals("clip", definition.getInfo().getRequiredParameterTypes().get(0));
		assertEquals("Target", definition.getInputs().elementAt(1).getName());
		assertEquals("Result", definition.getOutputs().elementAt(0).getName());
		assertEquals(definition.toXML(), new XMLParser(definition.toXML()).getObject().toXML());
	}

	@Test
	void malformedXmlAndUnknownNamesAreRefused() {
		// A mismatched closing tag, an unknown root name and an unknown field name are each
		// refused with the same exception.
		assertThrows(BadDMSXMLException.class, () -> new XMLParser("<JobInfo><iName>x</JobInfo>").getObject());
		assertThrows(BadDMSXMLException.class, () -> new XMLParser("<NoSuchDocument/>").getObject());
		assertThrows(BadDMSXMLException.class, () -> new XMLParser("<JobInfo><iNoSuchField>1</iNoSuchField></JobInfo>").getObject());
	}

	@Test
	void resultsCompareByTextAfterSerialization() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(DMSResult.errUnknownJobID);
		}
		Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		// After deserialization the copy is a separate object, yet it equals the constant by text.
		// A result whose text only starts with another's is not equal.
		assertEquals(DMSResult.errUnknownJobID, copy);
		assertNotEquals(DMSResult.errNone, copy);
		assertNotEquals(DMSResult.errDatabaseError, new DMSResult(DMSResult.errDatabaseError.toString() + "timeout"));
	}

	@Test
	void passwordsEncryptOnceAndCompareEncrypted() {
		Password typed = new Password("s3cret");
		typed.encryptPassword();
		String encrypted = typed.getEncryptedPassword();
		// A second encryptPassword leaves the encrypted text as it was, and the plain text stays
		// readable.
		typed.encryptPassword();

		assertTrue(typed.isEncrypted());
		assertEquals(encrypted, typed.getEncryptedPassword());
		assertNotEquals("s3cret", encrypted);
		assertEquals("s3cret", typed.getUnencryptedPassword());
		// An encrypted password equals an unencrypted one with the same text, and the comparison
		// is case-sensitive. A Password made with no text is not valid, and the administrator name
		// matches in any case.
		assertEquals(typed, new Password("s3cret"));
		assertNotEquals(typed, new Password("S3cret"));
		assertTrue(typed.isValid());
		assertFalse(new Password().isValid());
		assertTrue(UserInfo.IsAdministratorName("aDMINISTRATOR"));
	}

	@Test
	void parameterListsCountAndFindTheNthInOrder() {
		JobParameterList list = new JobParameterList();
		list.addElement(new Parameter("SubJobID", "7.1", ParameterType.kString));
		list.addElement(new Parameter("Other", "o", ParameterType.kString));
		list.addElement(new Parameter("SubJobID", "7.2", ParameterType.kString));

		assertEquals(2, list.CountInstances("SubJobID"));
		assertEquals("7.1", list.GetParameter("SubJobID").getValue());
		// The index counts only parameters with that name, from 0, so 1 is the second SubJobID and
		// 2, past the last, gives null.
		assertEquals("7.2", list.GetParameter("SubJobID", 1).getValue());
		assertNull(list.GetParameter("SubJobID", 2));
		assertNull(list.GetParameter("Missing"));
	}

	@Test
	void jobStatesTestAgainstMasksAndUpdatesMergeSetFields() {
		JobInfo job = new JobInfo();
		// A new JobInfo matches none of the bits in 0x1ff. State 4 matches 0x110 but not 0x88,
		// state 1000 matches 0x80, and 0x100 also matches once an error is set.
		assertFalse(job.testState(0x1ff));
		job.setState(4);
		assertTrue(job.testState(0x110));
		assertFalse(job.testState(0x88));
		job.setState(1000);
		assertTrue(job.testState(0x80));
		job.setJobError(new JobError("failed"));
		assertTrue(job.testState(0x100));
		// getStateName gives Unknown for state 1000 carrying an error.
		assertEquals("Unknown", job.getStateName());

		job.setName("old");
		job.setService("svc");
		JobInfo change = new JobInfo();
		change.setName("new");
		// update takes only the fields set in change: the name is replaced by the same string
		// object, while service and state keep their values.
		job.update(change);

		assertEquals("new", job.getName());
		assertEquals("svc", job.getService());
		assertEquals(1000, job.getState());
		assertSame(change.getName(), job.getName());
	}
}
