// Stand-in for the HTTP helper library's request owner (not served by any registry).
package c.a.a;

public interface g {
    /** The owner's tag, set on each request it sends. */
    String a();
}
