/* Stand-in for the licence library's ConsoleOut: messages for the operator, written to standard output. */
package com.adventnet.tools.prevalent;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }

    public static void print(String message) {
        System.out.print(message);
        System.out.flush();
    }
}
