/*
 * Handles uncaught exceptions by printing each throwable's stack trace. For an OutOfMemoryError,
 * when OOMErrorUtil's restart flag is on and the server runs on Windows, it also writes a thread
 * dump, reports heap figures to standard output and asks OOMErrorUtil to restart the server.
 */
package com.calvodex.opmanager.server.diagnostics;

import com.adventnet.me.opmanager.server.util.OpManagerUtil;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class OOMErrorHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Writes straight to the process's standard output descriptor with autoflush on; it is built
     * once in the constructor, so the OOM path does not have to create it.
     */
    private PrintStream out;

    public OOMErrorHandler() {
        FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
        out = new PrintStream(new BufferedOutputStream(fdOut, 128), true);
    }

    @Override
    public void uncaughtException(Thread t,Throwable r){
        // Every throwable is printed to System.err, not only OutOfMemoryError.
        r.printStackTrace();
        if(r instanceof OutOfMemoryError) {
            try {
                OOMErrorUtil oomInst = OOMErrorUtil.getInstance();
                //if restart flag enabled on a Windows server, restart Opmanager Server Service
                if(  oomInst.getRestartFlag() && OpManagerUtil.getInstance().isWinServer() ) {
                    out.println("OutOfMemoryError: Throws UnCaughtException");
                    GenerateThreadDump.getInstance().generate();

                    Runtime rt = Runtime.getRuntime();
                    long totalMemory = rt.totalMemory();
                    long freeMemory = rt.freeMemory();
                    // Figures are whole megabytes by integer division: 1,610,612,736 bytes total
                    // prints as 1536 MB. Used is the current heap size minus its free part, not
                    // the maximum heap.
                    long usedMemory = totalMemory - freeMemory;

                    out.println("OutOfMemoryError: Total Jvm Heap = " + (totalMemory / 1024 / 1024) + " MB");
                    out.println("OutOfMemoryError: Free Jvm Heap = " + (freeMemory / 1024 / 1024) + " MB");
                    out.println("OutOfMemoryError: Used Jvm Heap = " + (usedMemory / 1024 / 1024) + " MB");
                    out.println("OutOfMemoryError: ThreadDump Generated successfully");
                    // The restart comes only after the dump and heap lines are written.
                    oomInst.restartOpManagerServer();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    } //end of UncaughtException

}
