/*
 * Empty marker class; it carries no meta data, only its type.
 */
package com.dralatec.highway.events;

public class HighwaySentMetaEvent {
}
