/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations;

public class UserBehaviorI2IPolicy {
}
