/*
 * Servlet subclass whose processRequest only delegates to OpManagerAPIServlet, unchanged.
 */
package com.adventnet.me.opmanager.server.api;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MspAPIServlet extends OpManagerAPIServlet{

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException
   {
		super.processRequest(request, response);
   }

}
