/*
 * Inherits its job ID list unchanged and adds only the serialization version.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ListRequests.
 */
public class ListRequestResponse extends JobIDListResponse {

	private static final long serialVersionUID = 1L;
}
