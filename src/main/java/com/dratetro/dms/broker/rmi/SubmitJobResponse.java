/*
 * Takes its job ID from the parent and adds only a version constant.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.SubmitJob.
 */
public class SubmitJobResponse extends JobIDResponse {

	private static final long serialVersionUID = 1L;
}
