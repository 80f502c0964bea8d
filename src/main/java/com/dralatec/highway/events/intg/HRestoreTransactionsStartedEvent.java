package com.dralatec.highway.events.intg;

/**
 * In-App Purchase has started restoring items.
 */
public class HRestoreTransactionsStartedEvent extends HighwayIntegrationEvent {
}
