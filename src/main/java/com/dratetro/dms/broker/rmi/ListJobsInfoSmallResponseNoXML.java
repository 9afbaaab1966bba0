/*
 * Adds nothing to its parent beyond its own serialization version constant.
 */
package com.dratetro.dms.broker.rmi;

/**
 * Response of RemoteBroker.ListJobsInfoSmallNoXML.
 */
public class ListJobsInfoSmallResponseNoXML extends ListJobsInfoSmallResponse {

	private static final long serialVersionUID = 1L;
}
