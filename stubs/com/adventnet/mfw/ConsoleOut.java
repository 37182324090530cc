/* Stand-in for the host framework's ConsoleOut: messages for the operator, written to standard output. */
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }

    public static void print(String message) {
        System.out.print(message);
        System.out.flush();
    }
}
