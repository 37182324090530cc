/*
 * Produces the XML form of REST API replies. addDeviceResponse reads a map stored under
 * "deviceMap" in the inherited prop field. It turns each entry into an element inside <device> and
 * hands the text to sendResponse. sendResponse adds the XML declaration and a <response> root,
 * then writes the result to the servlet response as UTF-8. generateResponse, getInfoResponse and
 * getErrorResponse build smaller fragments and only return them as strings, writing nothing.
 * Element bodies pass through cdata, which defers to APIUtil.cdata, while tag names and error
 * codes are written as they are.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccessException;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares no fields of its own; the only data addDeviceResponse uses comes from prop, inherited
 * from APIResponse.
 */
public class XmlResponse extends APIResponse {

	public XmlResponse() {
		
	}

	@Override
	public void listDeviceResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	/**
	 * Ignores params and request, so prop must already hold a Map under "deviceMap" before this
	 * runs.
	 */
	@Override
	public void addDeviceResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws DataAccessException {
		// If get returns null for the key, deviceMap.entrySet() below throws NullPointerException;
		// a value that is not a Map fails here with ClassCastException.
		Map deviceMap = (Map) prop.get("deviceMap");
		StringBuilder sb =  new StringBuilder();
		Object tagName = null;
		sb.append("<device>");
		// Elements come out in the map's own iteration order, so their order depends on the Map
		// implementation. Each key's string form is used unescaped as both the opening and the
		// closing tag, so keys must be legal XML names. For an entry "name" -> "router1", the text
		// gained is <name> + cdata("router1") + </name>.
		for (Entry entry : (Set<Entry>) deviceMap.entrySet()) {
			tagName =  entry.getKey();
			sb.append("<").append(tagName).append(">")
			  .append(cdata(entry.getValue()))
			  .append("</").append(tagName).append(">");
		}
		// An empty map still yields <device></device>, a well-formed element with no children.
		sb.append("</device>");
		// The fragment has no declaration or root element yet; sendResponse adds both.
		sendResponse(response, sb.toString());
		
	}

	/**
	 * The caller's fragment goes between <response> and </response> unchanged, so it must already
	 * be well-formed XML for the whole body to parse.
	 */
	@Override
	public void sendResponse(HttpServletResponse response, String xmlData) {		
		try {		
			StringBuilder sb = new StringBuilder();
			// The content type and charset are set before getWriter because the servlet API
			// applies the charset only to a writer obtained after it is set.
			response.setContentType("text/xml;charset=UTF-8");
			PrintWriter out = response.getWriter();
			// The XML declaration has to be the very first text of the body, so it is appended
			// before the root element.
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");		
			sb.append("<response>").append(xmlData).append("</response>");
			// println adds a line separator after </response>, and flush then pushes the buffered
			// text out to the client.
			out.println(sb.toString());
			out.flush();
		} catch(Exception ex) {			
			// Every exception is logged and not rethrown, including getWriter failing because the
			// output stream is already in use. The caller therefore returns normally while the
			// client may receive an empty or partial body.
			OpManagerLogger.printErr(1,"REST API:sendXmlResponse:: Exception occurred ",ex);
		}
	}

	/**
	 * Returns <result><message>…</message></result> as a plain string; nothing is written to the
	 * response here.
	 */
	@Override
	public String generateResponse(String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("<result>");
		sb.append("<message>").append(cdata(message)).append("</message>");
		sb.append("</result>");
		return sb.toString();	
	}

	/**
	 * Same shape as generateResponse but under an <Info> root; the capitalised tag name is exactly
	 * what appears in the XML.
	 */
	@Override
	public String getInfoResponse(String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("<Info>");
		sb.append("<message>").append(cdata(message)).append("</message>");
		sb.append("</Info>");
		return sb.toString();	
	}

	/**
	 * The code is appended as a decimal int without cdata. For errCode 7 and message "bad", the
	 * result is <error><code>7</code><message> + cdata("bad") + </message></error>.
	 */
	@Override
	public String getErrorResponse(int errCode, String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("<error>");
		sb.append("<code>").append(errCode).append("</code>");
		sb.append("<message>").append(cdata(message)).append("</message>");
		sb.append("</error>");
		return sb.toString();	
		}
	/**
	 * Package-private helper that every element body in this class goes through. It defers
	 * entirely to APIUtil.cdata, so changing that method changes every value this class emits.
	 */
	String cdata(final Object content) {
		return APIUtil.cdata(content);
	}

	@Override
	public void getInfraDetailsResponse(APIRequestParams params,HttpServletRequest request,
			HttpServletResponse response) throws Exception {

	}

	@Override
	public void getInfraResponse(APIRequestParams params,HttpServletRequest request,
			HttpServletResponse response) throws Exception {

	}

	
	@Override
	public void getBusinessDetailsResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		
	}

@Override
	public void getBusinessViewResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void getAlarmListResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void getDownDevicesResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void getPingResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void getTraceResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void alarmOperationsResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void getAnnotationResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void getWorkflowResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}
	@Override
	public void wfTriggerResponse(APIRequestParams params,HttpServletRequest req,HttpServletResponse resp)
			throws Exception {
			}

	@Override
	public void addNotesResponse(APIRequestParams params,HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		}

	@Override
	public void allUrlResponse(APIRequestParams params,HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
	}

	@Override
	public void allVoipMetricResponse(APIRequestParams params,HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		
	}

	@Override
	public void allWanMetricResponse(APIRequestParams params,HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
	}

	@Override
	public void dataResponse(APIRequestParams params,HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		
	}
	

	@Override
	public void listInterfaceResponse(APIRequestParams params,HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void alarmsTabResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void imagesTabResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void changeImageResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void inventoryTabsResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws DataAccessException {
		
	}

	@Override
	public void deviceDetailsResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void alarmPropertiesResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}
        
     @Override
     public void listRacksResponse(APIRequestParams params, HttpServletRequest request,
                HttpServletResponse response) throws Exception {
        
    }
     
     @Override
     public void listFloorsResponse(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response) throws Exception{
         
     }
     
      @Override
      public void getFloorDetailsResponse(APIRequestParams params,
                HttpServletRequest request, HttpServletResponse response) throws Exception {
         
      }
      
       @Override
       public void updateFloorResponse(APIRequestParams params,
                HttpServletRequest request, HttpServletResponse response) throws Exception {
	 
	
	}
     
	@Override
	public void listCredentialsResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void listGraphNamesResponse(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void getWidgetDataResponse(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
		
	}

	@Override
	public void getDashboardListResponse(APIRequestParams params, HttpServletRequest request,HttpServletResponse response) throws Exception {
		
	}
	@Override
	public void getWidgetsListResponse(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception {
		
	}

     /***
	 * Response format for listUsersResponse
	 * @param params
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Override
	public void listUsersResponse(APIRequestParams params ,HttpServletRequest request,HttpServletResponse response) throws Exception {

	}
	
	  @Override
      public void getPollsPerSecResponse(APIRequestParams params,
              HttpServletRequest request, HttpServletResponse response) throws Exception {
         
      }
	  

	    @Override
	    public void getDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {
	      
	    }
	    
	    @Override
	    public void deleteDataCollectionRowResponse(APIRequestParams params, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {
	      
	    }
	    
	    @Override
	    public void getDataCollectionRowListResponse(APIRequestParams params, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {
	      
	    }
	    
	    @Override
	    public void getActualScheduleRateResponse(APIRequestParams params, HttpServletRequest request,
	            HttpServletResponse response) throws Exception {
	          
	    }

	    @Override
	     public void getSystemSettingseResponse(APIRequestParams params, HttpServletRequest request,
	           HttpServletResponse response) throws Exception {
	    }

        @Override
        public void listL2MapsResponse(APIRequestParams params,
                HttpServletRequest request, HttpServletResponse response) throws Exception {
            
        }

    @Override
    public void alarmModuleOperation(APIRequestParams params,
         HttpServletRequest request, HttpServletResponse response) throws Exception {

    }
        /***
         * Response for the Rest API Admin Config Status
         * @param params
         * @param request
         * @param response
         * @throws Exception
         */
       @Override
       public void AdminConfigResponse(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
       }
      
   @Override
    public void VendorMonitorsResponse(APIRequestParams params,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
    }



        @Override
        public void getLanguageResponse(APIRequestParams params,
                HttpServletRequest request, HttpServletResponse response)
                throws Exception {
        }

   @Override
    public void pluginEvtListViewResp(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    }

    @Override
    public void getReportsDataResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
            throws Exception {


    }

    @Override
    public void getMapResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
    }
    @Override
    public void getListResponse(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
		}

	/***
	 * Response for the storage credentials REST API
	 * @param params
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Override
	public void listStorageCredentialsResponse(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{

	}


       
}
