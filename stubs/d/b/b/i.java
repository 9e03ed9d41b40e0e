// Stand-in for the USB serial driver library's callback interfaces (not served by any registry).
package d.b.b;

public interface i {

    /** Receives every block of bytes read from the device. */
    interface g {
        void a(byte[] data);
    }

    /** Told when the CTS line changes. */
    interface b_2 {
        void a(boolean state);
    }

    /** Told when the DSR line changes. */
    interface c_2 {
        void a(boolean state);
    }
}
