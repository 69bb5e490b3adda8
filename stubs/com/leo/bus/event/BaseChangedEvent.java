// Stand-in for the maker's event bus event BaseChangedEvent (com.leo.bus.event): carries no data.
package com.leo.bus.event;

public class BaseChangedEvent {
}
