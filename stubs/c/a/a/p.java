// Stand-in for the HTTP helper library's factory type (not served by any registry). The app hands
// the config an empty list of them, and nothing calls one.
package c.a.a;

public interface p {
}
