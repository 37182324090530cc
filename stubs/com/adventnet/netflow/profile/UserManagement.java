package com.adventnet.netflow.profile;

public class UserManagement {
}
