/*
 * Operations a sync target repository offers: creating attribute sets, walking users and groups
 * through an ActionCallback, and creating, updating and deleting users, groups and containers.
 * These can be done singly or in batches that also take a ResultConsumer.
 */
package com.norberen.service.iprint.auth.sync.repository;

import com.norberen.service.iprint.auth.sync.common.ActionCallback;
import com.norberen.service.iprint.auth.sync.common.Container;
import com.norberen.service.iprint.auth.sync.common.Group;
import com.norberen.service.iprint.auth.sync.common.ResultConsumer;
import com.norberen.service.iprint.auth.sync.common.User;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RepositoryService {

    AttributeSet createAttributeSet();

    boolean findAllUsers(ActionCallback actionCallback);

    boolean findAllGroups(ActionCallback actionCallback);

    List getAllContainers();

    boolean createMultipleUsers(Map users_map, ResultConsumer callback);

    User createUser(Map user_attrs);

    Group createGroup(Map group_attrs);

    Container createContainer(String ContainerDN);

    /**
     * Unlike the other batch methods this returns a boxed Boolean, so implementations may return
     * null.
     */
    Boolean updateMultipleUsers(Map users_map, ResultConsumer callback);

    String updateUser(Map user_attrs);

    String updateGroup(Map group_attrs);

    Set getMembership(String groupDn);

    /**
     * Takes the members to add and the members to remove for one group as two separate sets.
     */
    boolean updateGroupMembership(String groupDn, Set newMembers, Set remMembers);

    void updateContainer();

    void deleteMultipleObject(Map objects, ResultConsumer callback);

    void deleteUser();

    void deleteGroup();

    void deleteContainer();

    boolean requiresObjectUpdate(String objectDn, Map attributes);

}
