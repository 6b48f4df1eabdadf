/*
 * Empty LogListener implementation that Logger holds as its no-op listener instance.
 */
package com.renvivex.commons.utils;

final class NoOpLogListener implements Logger.LogListener {

}
