/*
 * Stores the window and the report creator for events-journal reports; nothing else is done here.
 */
package Reports;

import Device.BinomRep;

import SybeRia.ReportCreator;

public class EventsJournal extends Reports
{
    private final ReportCreator repCreator;
    private final BinomRep wnd;

    public EventsJournal(BinomRep wn, ReportCreator rc)
    {
        super(wn);
        this.wnd = wn;
        this.repCreator = rc;
    }
}
