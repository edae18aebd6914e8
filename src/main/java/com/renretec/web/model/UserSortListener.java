/*
 * A callback that receives the index of the column a user sorted by.
 */
package com.renretec.web.model;

public interface UserSortListener
{

public void userSortPerformed(int column);

}
