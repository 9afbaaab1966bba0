/*
 * Holds no fields besides its serialization version constant.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ResumeJob.
 */
public class ResumeJobResponse extends BrokerResponse {

	private static final long serialVersionUID = 1L;
}
