package com.dratetro.dms.broker;

/**
 * Marks a class of the broker API that logs. It declares no methods: Broker has its own Log
 * methods, BrokerProxy has none.
 */
public interface BrokerLogger {
}
