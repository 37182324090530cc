package com.adventnet.me.opmanager.service.tpiservice.model.office365;

public class Office365MessageFileAttachment {
}
