/*
 * Sends one packed status value to the policy manager from a separate thread.
 */
package com.evrebex.liblink.message2;

class CommandSendThread extends Thread
{
    final short data;

    final CourseWarePolicyManager owner;

    CommandSendThread(CourseWarePolicyManager manager, short parameter)
    {
        super();
        owner = manager;
        data = parameter;
    }

    @Override
    public void run()
    {
        // Example: data 2013 gives policy 1006 and status 2.
        owner.sendStatus(data >> 1, (data & 1) + 1);
    }
}
