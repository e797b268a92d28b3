// Stand-in for the install4j API (not served by any registry here): thrown when the user cancels
// the installation while an action runs.
package com.install4j.api.context;

public class UserCanceledException extends Exception {
}
