/*
 * Stand-in for io.vokal.soong.Model, the base class of the models that the soong ORM stores
 * (Match, Player, WithdrawalRequest). soong is not served by the Maven registry, so this package
 * is a small working replacement on android.database.sqlite (see ModelHelper).
 */
package io.vokal.soong;

/**
 * Base class of a stored model. Its fields are the table's columns; see ModelHelper.
 */
public abstract class Model {
}
