/*
 * Adds no fields; everything it returns comes from its parent class.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.AllocateJob.
 */
public class AllocateJobResponse extends JobIDResponse {

	private static final long serialVersionUID = 1L;
}
