/*
 * Reads one page of contacts from the activity's ContentResolver, starting from the stored contact
 * id. The outcome goes to a ResultDispatchRunnable posted on the bridge's main handler, which
 * applies it and sends the reply.
 */
package app.main;

import app.bridge.ContactsReader;

public final class ContactReadRunnable implements Runnable 
{
    public final CommunicationHandler bridge;
	public final long contactId;
	public final String token;
	public final PluginResultHandler responder;

	public ContactReadRunnable(CommunicationHandler bridge, long contactId, String token, PluginResultHandler responder)
    {
        this.bridge = bridge;
		this.contactId = contactId;
		this.token = token;
		this.responder = responder;
    }

    @Override
    public final void run()
    {
		ContactReadResult result = null;
		// The code starts as NATIVE_ERROR and is cleared only when the read returns, so any
		// exception other than SecurityException is reported as NATIVE_ERROR with a null result.
		String errorCode = "NATIVE_ERROR";
        long contactId = this.contactId;

		try
		{
			result = ContactsReader.readContactsPage(bridge.activity.getContentResolver(), contactId);
			errorCode = null;
		}

		catch (SecurityException e)
		{
			errorCode = "PERMISSION_DENIED";
		}
		catch (Exception ignored)
		{}

        bridge.mainHandler.post(new ResultDispatchRunnable(bridge, token, responder, errorCode, result));
    }
}
