/*
 * Stores each webhook as one Webhook row plus WebhookProps rows linked by WEBHOOKID, and reads
 * which webhook a notification profile is mapped to in WebhookProfileMapping. addWebhook writes
 * the main row first, so the generated id exists before the props are written with it.
 * updateWebHook rewrites the row, then deletes all props and adds them again. setWebhookColumns
 * and addProps serve both paths, so add and update write the same columns. Failures reach callers
 * as TPIException with code 7050 and an add_failed or fetch_failed message.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Webhooks (Webhook, with their parts in WebhookProps) and the notification profiles that call
 * them (WebhookProfileMapping).
 */
public class WebhookDao
{
    /**
     * Lazily created shared instance, filled in by getInstance.
     */
    private static WebhookDao handle = null;

    /**
     * The check is repeated inside the lock so that a thread that waited reuses the instance
     * already made.
     */
    public static WebhookDao getInstance()
    {
        if (handle == null)
        {
            synchronized (WebhookDao.class)
            {
                handle = (handle == null) ? new WebhookDao() : handle;
            }
        }
        return handle;
    }

    /**
     * True when at least one notification profile calls a webhook.
     */
    public boolean isWebhookProfilePresent()
    {
        try
        {
            // Selects all rows with no criteria only to test whether any exists. A read error
            // gives false.
            SelectQuery sq = new SelectQueryImpl(new Table("WebhookProfileMapping"));
            sq.addSelectColumn(new Column("WebhookProfileMapping", "*"));
            DataObject obj = DataAccess.get(sq);
            return obj.getRows("WebhookProfileMapping").hasNext();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the webhook with its parts; the returned webhook carries the generated id.
     */
    public Webhook addWebhook(Webhook webhook) throws TPIException
    {
        try
        {
            DataObject dataObject = DataAccess.constructDataObject();
            Row row = new Row("Webhook");
            setWebhookColumns(row, webhook);
            dataObject.addRow(row);
            // DataAccess.add returns the DataObject with the generated WEBHOOKID filled in, which
            // is read back on the next line.
            DataObject added = DataAccess.add(dataObject);
            Long id = (Long) added.getRow("Webhook").get("WEBHOOKID");
            // The id must be set before addProps, which writes it into every prop row.
            webhook.setId(id);
            // The main row and the props are added in separate calls. If adding the props fails,
            // the Webhook row stays stored while the caller gets add_failed.
            addProps(webhook);
            return webhook;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new TPIException(TPIConstants.WEBHOOK_ERROR_CODES.get("add_failed"), 7050);
        }
    }

    /**
     * Replaces the stored webhook of the same id, its parts included.
     */
    public Webhook updateWebHook(Webhook webhook) throws TPIException
    {
        try
        {
            // Needs the webhook's id set. A missing row is reported as fetch_failed rather than
            // add_failed.
            DataObject obj = DataAccess.get("Webhook", new Criteria(new Column("Webhook", "WEBHOOKID"), webhook.getId(), QueryConstants.EQUAL));
            Row row = obj.getRow("Webhook");
            if (row == null)
            {
                throw new TPIException(TPIConstants.WEBHOOK_ERROR_CODES.get("fetch_failed"), 7050);
            }
            setWebhookColumns(row, webhook);
            obj.updateRow(row);
            DataAccess.update(obj);
            // Old props are removed only after the row update, and then the current list is added.
            // Props left out of the new webhook therefore disappear.
            DataAccess.delete(new Criteria(new Column("WebhookProps", "WEBHOOKID"), webhook.getId(), QueryConstants.EQUAL));
            addProps(webhook);
            return webhook;
        }
        catch (TPIException e)
        {
            // Rethrown unchanged, so the generic handler below does not turn the not-found case
            // into add_failed.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new TPIException(TPIConstants.WEBHOOK_ERROR_CODES.get("add_failed"), 7050);
        }
    }

    /**
     * The webhook that the notification profile calls, or null when it calls none.
     */
    public Long getWebhookID(Long profileId) throws TPIException
    {
        try
        {
            DataObject obj = DataAccess.get("WebhookProfileMapping", new Criteria(new Column("WebhookProfileMapping", "PROFILEID"), profileId, QueryConstants.EQUAL));
            Row row = obj.getRow("WebhookProfileMapping");
            // A profile with no mapping row gives null.
            return row != null ? (Long) row.get("WEBHOOKID") : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new TPIException(TPIConstants.WEBHOOK_ERROR_CODES.get("fetch_failed"), 7050);
        }
    }

    /**
     * The webhook with its parts; a TPIException when there is none with this id.
     */
    public Webhook getWebhookData(Long webhookId) throws TPIException
    {
        try
        {
            DataObject obj = DataAccess.get("Webhook", new Criteria(new Column("Webhook", "WEBHOOKID"), webhookId, QueryConstants.EQUAL));
            Row row = obj.getRow("Webhook");
            if (row == null)
            {
                throw new TPIException(TPIConstants.WEBHOOK_ERROR_CODES.get("fetch_failed"), 7050);
            }
            Webhook webhook = new Webhook();
            webhook.setId((Long) row.get("WEBHOOKID"));
            webhook.setUrl((String) row.get("URL"));
            webhook.setMethodType((String) row.get("METHODTYPE"));
            webhook.setUserAgent((String) row.get("USERAGENT"));
            // A null TIMEOUT reads as 0. Going through Number accepts any numeric column type.
            webhook.setTimeOut(row.get("TIMEOUT") != null ? ((Number) row.get("TIMEOUT")).intValue() : 0);
            List<WebhookProps> props = new ArrayList<WebhookProps>();
            // Props come from a second query by the same id. A webhook without props gets an empty
            // list, not null.
            DataObject propsDO = DataAccess.get("WebhookProps", new Criteria(new Column("WebhookProps", "WEBHOOKID"), webhookId, QueryConstants.EQUAL));
            Iterator<Row> rows = propsDO.getRows("WebhookProps");
            while (rows.hasNext())
            {
                Row propRow = rows.next();
                // The constructor takes type, key and value in that order, matching the columns
                // that addProps writes.
                props.add(new WebhookProps((String) propRow.get("TYPE"), (String) propRow.get("PROPKEY"), (String) propRow.get("PROPVALUE")));
            }
            webhook.setWebhookProps(props);
            return webhook;
        }
        catch (TPIException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new TPIException(TPIConstants.WEBHOOK_ERROR_CODES.get("fetch_failed"), 7050);
        }
    }

    /**
     * The id is not written here; on add it is generated, and on update it is the key of the row
     * being changed.
     */
    private void setWebhookColumns(Row row, Webhook webhook)
    {
        row.set("URL", webhook.getUrl());
        row.set("METHODTYPE", webhook.getMethodType());
        row.set("USERAGENT", webhook.getUserAgent());
        row.set("TIMEOUT", webhook.getTimeOut());
    }

    private void addProps(Webhook webhook) throws Exception
    {
        // getWebhookProps is dereferenced directly, so it must not be null. An empty list skips
        // the add call.
        if (webhook.getWebhookProps().isEmpty())
        {
            return;
        }
        DataObject propsDO = DataAccess.constructDataObject();
        for (WebhookProps prop : webhook.getWebhookProps())
        {
            Row propRow = new Row("WebhookProps");
            propRow.set("WEBHOOKID", webhook.getId());
            propRow.set("TYPE", prop.getType());
            propRow.set("PROPKEY", prop.getKey());
            propRow.set("PROPVALUE", prop.getValue());
            propsDO.addRow(propRow);
        }
        // All prop rows are written by one add call.
        DataAccess.add(propsDO);
    }
}
