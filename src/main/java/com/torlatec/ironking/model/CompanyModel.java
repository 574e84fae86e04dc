/*
 * Empty model class with no fields or methods, so instances carry no data.
 */
package com.torlatec.ironking.model;

public class CompanyModel {
}
