// Stand-in for the maker's event bus event LoginEvent (com.leo.bus.event): carries no data.
package com.leo.bus.event;

public class LoginEvent {
}
