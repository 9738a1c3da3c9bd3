/*
 * Redeclares getType and getVersion as abstract on a CSSWSOperator subtype.
 */
package com.garbeno.wsserver.operator;

public abstract class CSSWSSingletonOperator extends CSSWSOperator
{
    @Override
    public abstract String getType();

    @Override
    public abstract String getVersion();

}
