/*
 * Stand-in for the security filter's SecurityRequestWrapper: the request as the security checks
 * pass it on. init parses a multipart request with commons-fileupload: its files become
 * UploadedFileItems kept on disk, its form fields request parameters. Each request gets one
 * wrapper, kept in the request attribute named after this class.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());

    private final List<UploadedFileItem> multipartFiles = new ArrayList<>();
    private final Map<String, List<String>> formFields = new LinkedHashMap<>();
    private final Set<String> validatedParameters = new HashSet<>();
    private boolean initialized = false;

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /** The request's wrapper: the request itself when it is one, else the one kept with it, else a new one. */
    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        if (request instanceof SecurityRequestWrapper) {
            return (SecurityRequestWrapper) request;
        }
        Object kept = request.getAttribute(SecurityRequestWrapper.class.getName());
        if (kept instanceof SecurityRequestWrapper) {
            return (SecurityRequestWrapper) kept;
        }
        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request);
        wrapper.init();
        request.setAttribute(SecurityRequestWrapper.class.getName(), wrapper);
        return wrapper;
    }

    /** Parses the body of a multipart request into files and form fields; does nothing for other requests or a second time. */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        HttpServletRequest request = (HttpServletRequest) getRequest();
        if (!ServletFileUpload.isMultipartContent(request)) {
            return;
        }
        DiskFileItemFactory factory = new DiskFileItemFactory(0, new File(System.getProperty("java.io.tmpdir")));
        try {
            for (FileItem item : new ServletFileUpload(factory).parseRequest(request)) {
                if (item.isFormField()) {
                    String encoding = request.getCharacterEncoding();
                    String value = encoding == null ? item.getString() : item.getString(encoding);
                    formFields.computeIfAbsent(item.getFieldName(), k -> new ArrayList<>()).add(value);
                    continue;
                }
                File stored = ((org.apache.commons.fileupload.disk.DiskFileItem) item).getStoreLocation();
                if (stored == null) {
                    // an empty file stays in memory, with no stored location: it is stored as the others
                    stored = File.createTempFile("upload_", ".tmp", factory.getRepository());
                    item.write(stored);
                }
                String detected = null;
                try {
                    detected = Files.probeContentType(stored.toPath());
                } catch (Exception e) {
                    // left null: no type could be found
                }
                if (detected == null && item.getName() != null) {
                    detected = java.net.URLConnection.guessContentTypeFromName(item.getName());
                }
                UploadedFileItem uploaded = new UploadedFileItem(item.getName(), item.getSize(), stored, item.getFieldName(),
                        item.getContentType(), detected, item);
                FileItemHeaders headers = item.getHeaders();
                if (headers != null) {
                    Map<String, List<String>> fields = new LinkedHashMap<>();
                    for (Iterator<String> names = headers.getHeaderNames(); names.hasNext();) {
                        String name = names.next();
                        List<String> values = new ArrayList<>();
                        headers.getHeaders(name).forEachRemaining(values::add);
                        fields.put(name, values);
                    }
                    uploaded.setHeaderFields(fields);
                }
                multipartFiles.add(uploaded);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot parse the multipart request " + request.getRequestURI(), e);
        }
    }

    public List<UploadedFileItem> getMultipartFiles() {
        return multipartFiles;
    }

    public UploadedFileItem getMultipartParameter(String paramName) {
        for (UploadedFileItem item : multipartFiles) {
            if (item.getFieldName().equals(paramName)) {
                return item;
            }
        }
        return null;
    }

    public List<UploadedFileItem> getMultipartParameters(String paramName) {
        List<UploadedFileItem> items = new ArrayList<>();
        for (UploadedFileItem item : multipartFiles) {
            if (item.getFieldName().equals(paramName)) {
                items.add(item);
            }
        }
        return items;
    }

    public void addValidatedParameter(String paramName) {
        validatedParameters.add(paramName);
    }

    public boolean isValidatedParameter(String paramName) {
        return validatedParameters.contains(paramName);
    }

    @Override
    public String getParameter(String name) {
        String value = super.getParameter(name);
        if (value == null) {
            List<String> values = formFields.get(name);
            value = values == null || values.isEmpty() ? null : values.get(0);
        }
        return value;
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        List<String> fields = formFields.get(name);
        if (fields == null) {
            return values;
        }
        List<String> all = new ArrayList<>();
        if (values != null) {
            Collections.addAll(all, values);
        }
        all.addAll(fields);
        return all.toArray(new String[0]);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> map = new LinkedHashMap<>(super.getParameterMap());
        for (String name : formFields.keySet()) {
            map.put(name, getParameterValues(name));
        }
        return map;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }
}
