/*
 * Empty abstract base with no members that serves as the common supertype of the payload classes.
 */
package cn.com.talrevex.dto.sn;

public abstract class PayLoadParam {
}
