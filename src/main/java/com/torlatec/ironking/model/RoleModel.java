/*
 * Empty Serializable model class that declares no fields, so its instances carry no state.
 */
package com.torlatec.ironking.model;

import java.io.Serializable;

public class RoleModel implements Serializable{
}
