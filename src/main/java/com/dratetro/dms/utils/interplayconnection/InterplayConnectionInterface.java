package com.dratetro.dms.utils.interplayconnection;

/** The connection to the workgroup engine, which signs in users the broker does not know itself. */
public interface InterplayConnectionInterface {
}
