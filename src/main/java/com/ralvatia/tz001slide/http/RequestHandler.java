/*
 * Adds nothing to g; HttpBase implements it and overrides a().
 */
package com.ralvatia.tz001slide.http;

public interface RequestHandler extends c.a.a.g {
}
