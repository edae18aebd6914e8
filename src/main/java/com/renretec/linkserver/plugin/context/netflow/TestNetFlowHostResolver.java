/*
 * Two separate JUnit experiments share this class. testReferences fills soft, weak and phantom
 * reference lists with ten StringObject instances each, prints what each reference still returns,
 * allocates a quarter million strings to put pressure on the collector, then prints again. Each
 * finalizer logs the shared counter i, which shows how far the loading had got when that object
 * was collected. testIpLocalRange sends a reverse DNS lookup through getHostNames, which puts one
 * PTR question per address into a single dnsjava message. printHosts then pairs the answers with
 * the inputs by position.
 */
package com.renretec.linkserver.plugin.context.netflow;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class TestNetFlowHostResolver
{
  private List<Reference<StringObject>> softList;
  private List<Reference<StringObject>> weakList;
  private List<Reference<StringObject>> phantomList;
  private ReferenceQueue<StringObject> queue;
  private List<String> loadMemoryList;
  /**
   * Allocation counter written by loadMemory and read by StringObject.finalize, so each finalize
   * line shows how many strings had been added when that object was collected; the loop in
   * testReferences uses its own local i instead.
   */
  private int i;

  @Test
  public void testReferences()
  {
    softList = new ArrayList<Reference<StringObject>>();
    weakList = new ArrayList<Reference<StringObject>>();
    phantomList = new ArrayList<Reference<StringObject>>();
    queue = new ReferenceQueue<StringObject>();
    loadMemoryList = new ArrayList<String>();

    for (int i = 0; i < 10; i++)
    {
      softList.add(new SoftReference<StringObject>(new StringObject("SoftReference", i)));
      weakList.add(new WeakReference<StringObject>(new StringObject("WeakReference", i)));
      // PhantomReference.get always returns null, so this list prints null on both passes; the
      // queue is where the collector posts the reference once its referent is unreachable.
      phantomList.add(new PhantomReference<StringObject>(new StringObject("PhantomReference", i), queue));
    }
    printList();

    loadMemory();

    printList();
  }

  private void printList()
  {
    System.out.print("Soft References: ");
    printList(softList);
    System.out.print("Weak References: ");
    printList(weakList);
    System.out.print("Phantom References: ");
    printList(phantomList);
  }

  private void printList(List<Reference<StringObject>> pList)
  {
    for (Reference<StringObject> ref : pList)
    {
      // get returns null after the collector has cleared the reference, so the second printout
      // shows which referents survived the memory load.
      System.out.print(ref.get() + " ");
    }
    System.out.println();
  }

  private void loadMemory()
  {
    System.out.println("Start load memory");
    for (i = 0; i < 250000; i++)
    {
      loadMemoryList.add(i + "   ");
      // Polls the phantom queue once per allocation, so a reference posted by the collector is
      // noticed during the load.
      Reference<? extends StringObject> ref = queue.poll();
      if (ref != null && ! ref.enqueue())
      {
        System.out.println("queue: " + ref.get());
      }
    }
  }

  class StringObject
  {
    private final String name;
    private final int value;

    public StringObject(String name, Integer pValue)
    {
      this.name = name;
      this.value = pValue;
    }

    @Override
    protected void finalize() throws Throwable
    {
      System.out.println("StringObject (" + value + ") finalize(). name = " + name + ", i = " + i);
    }

    @Override
    public String toString()
    {
      return value + "";
    }
  }

  @Test
  public void testIpLocalRange()
  {
    List<String> list = new ArrayList<String>();
    list.add("203.0.113.89");
    printHosts(list);
  }

  private void printHosts(List<String> addresses)
  {
    try
    {
      List<String> hosts = getHostNames(addresses);
      // A failed send or missing PTR records leave fewer host names than addresses, so only the
      // first min pairs are printed, matched by position.
      int min = addresses.size();
      if (hosts.size() < min)
      {
        min = hosts.size();
      }
      for (int i = 0; i < min; i++)
      {
        String address = addresses.get(i);
        String host = hosts.get(i);
        System.out.println(address + " = " + host);
      }
    }
    catch (Throwable ex)
    {
      System.out.println("Error: " + ex);
    }
  }

  public List<String> getHostNames(List<String> addresses)
  {
    List<String> hosts = new ArrayList<String>();
    try
    {
      ExtendedResolver res = new ExtendedResolver();
      Header hdr = new Header();
      hdr.setOpcode(Opcode.QUERY);
      // RD asks the server to resolve the name recursively.
      hdr.setFlag(Flags.RD);
      Message query = new Message();
      query.setHeader(hdr);

      for (String address : addresses)
      {
        Name name = ReverseMap.fromAddress(address);
        int type = Type.PTR;
        int dclass = DClass.IN;
        Record rec = Record.newRecord(name, type, dclass);
        // All addresses go into one message as separate questions, so a single send carries the
        // whole list.
        query.addRecord(rec, Section.QUESTION);
      }

      Message response = res.send(query);
      Record[] answers = response.getSectionArray(Section.ANSWER);
      for (int i = 0; i < answers.length; i++)
      {
        // For a PTR record, rdataToString gives the host name it points to; hosts follows the
        // order of the answer section, not the order of the addresses.
        String host = (answers[i]).rdataToString();
        unreverseAddress(answers[i].getName());
        hosts.add(host);
      }
    }
    catch (Exception ex)
    {
      NetFlowContextPlugin.LOGGER.debug(ex);
      ex.printStackTrace();
    }
    return hosts;
  }

  private String unreverseAddress(Name name)
  {
    // A reverse name d.c.b.a.in-addr.arpa has labels 0 to 3 equal to d, c, b and a, so joining
    // labels 3, 2, 1, 0 rebuilds a.b.c.d.
    return name.getLabelString(3) + "." + name.getLabelString(2) + "." + name.getLabelString(1) + "." + name.getLabelString(0);
  }
}
