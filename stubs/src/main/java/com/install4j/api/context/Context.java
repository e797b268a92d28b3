// Stand-in for the install4j API (not served by any registry here): the context the installer
// hands to its actions.
package com.install4j.api.context;

public interface Context {
}
