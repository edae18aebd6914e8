/*
 * Caches reverse lookups of addresses, held as long values, mapping each to a host name in a map
 * of soft references. In persistent mode, addForResolving queues addresses. processResolving then
 * drains up to one batch, either when the queue reaches the batch size or on a 5-second timer. It
 * stores a placeholder entry (the address text) for each drained address and hands the batch to a
 * DnsResolverThread on a thread pool. That task resolves local addresses through InetAddress and
 * external ones through dnsjava PTR queries, and overwrites the placeholders. In on-demand mode,
 * getHostNameWithWidgets resolves synchronously on a cache miss, and Couple.finalize drops entries
 * whose values were collected.
 */
package com.renretec.linkserver.plugin.context.netflow.dns;

import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class DnsHostResolver {    
    /**
     * Built eagerly when the class loads, so the constructor reads the configuration and may start
     * the timer at that moment.
     */
    private static DnsHostResolver INSTANCE = new DnsHostResolver();
    /* пакетная обработка, размер задается в настройках */
    public static final long DNS_QUERY_DEFALT_BATCH_SIZE = 100;
    /* MAX интервал между запросами, в мсек */
    public static final long DNS_QUERY_DEFAULT_MAX_BATCH_INTERVAL = 5000;//5sec
    public static final int DNS_THREADS_DEFAULT_CORE_POLL_SIZE = 10;
    public static final int DNS_THREADS_DEFAULT_MAXIMUM_POLL_SIZE = 500;
    public static final long DNS_THREADS_DEFAULT_KEEP_ALIVE_TIME = 60;//sec
    /**
     * Because the pool has a SynchronousQueue and CallerRunsPolicy, when all maximum threads are
     * busy the submitting thread (the timer thread or a caller of addForResolving) runs the batch
     * itself.
     */
    private final ThreadPoolExecutor dnsThreadsPool;
    //<key, couple> - key - address as long value, couple - <address as long value, DNS name>
    private final Map<Long, SoftReference<Couple>> dnsNamesCouples = Collections.synchronizedMap(new HashMap<Long, SoftReference<Couple>>());
    /**
     * Pending addresses; the LinkedList is guarded by synchronizing on the queue object itself.
     */
    private final Queue<Long> addressesForResolving = new LinkedList<>();
    /* среднее время обработки dns-запроса для адреса (средняя длина запроса-ответа MILLISECONDS) */
    private Long totalTime = 0L;
    /**
     * Number of finished batches since the last fold in DnsResolverThread.run; it is read together
     * with totalTime by getAverageTimeForDnsQuery.
     */
    private Long totalCount = 0L;
    /**
     * Incremented when a batch is submitted and decremented when its run starts, so it counts
     * batches that are submitted but not yet started.
     */
    private Long threadsRejected = 0L;
    /* количество удаленных пар Couple (по finalize) */
    private Long coupleDeleted = 0L;
    private final Timer timer = new Timer("NetFlow DNS Resolver Timer");
    /**
     * Logs statistics and flushes one batch, so a queue smaller than the batch size still gets
     * resolved within the interval.
     */
    private final TimerTask timerTask = new TimerTask() {
        @Override
        public void run () {
            NetFlowContextPlugin.LOGGER.debug("timerTask interrupt. dnsNamesCouples size = " + dnsNamesCouples.size());
            NetFlowContextPlugin.LOGGER.debug("Query avg time: " + getAverageTimeForDnsQuery() + " ms, Threads rejected: " + threadsRejected + ", Couple deleted: " + coupleDeleted);
            processResolving();
        }
    };

    private DnsHostResolver() {
        dnsThreadsPool = new ThreadPoolExecutor(
            NetFlowConfigurations.readDnsThreadsCorePoolSize(),
            NetFlowConfigurations.readDnsThreadsMaximumPoolSize(),
            DNS_THREADS_DEFAULT_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new NamedThreadFactory("DnsResolver", 3),
            new ThreadPoolExecutor.CallerRunsPolicy()
        );
        // Idle core threads also expire after the keep-alive, so the pool can shrink to zero
        // threads.
        dnsThreadsPool.allowCoreThreadTimeOut(true);
        // && binds tighter than ||, so the timer runs when NetBIOS is enabled, or when DNS is
        // enabled in persistent mode. Without the timer, the queue flushes only when it reaches
        // the batch size.
        if(NetFlowConfigurations.getNetBiosEnabled()||NetFlowConfigurations.getDnsEnabled()&&NetFlowHelper.DNS_RESOLVING_TYPE_PERSISTENT.equals(NetFlowConfigurations.getDnsResolution())){
            timer.schedule(timerTask, DNS_QUERY_DEFAULT_MAX_BATCH_INTERVAL, DNS_QUERY_DEFAULT_MAX_BATCH_INTERVAL);
        }
    }

    public static DnsHostResolver get () {
        return INSTANCE;
    }    
    
    /**
     * Uses integer division and returns 0 before any batch has finished; for example, totalTime
     * 900 and totalCount 4 give 225 ms.
     */
    public Long getAverageTimeForDnsQuery(){
        if (totalCount != 0)
            return totalTime/totalCount;
        else
            return 0L;
    }
    
    /**
     * The size is read outside the lock and capped at the configured batch size. For example, with
     * 250 queued and a batch size of 100, 100 addresses are drained and 150 wait for the next
     * flush. Each drained address gets a placeholder couple holding its own dotted text, so
     * addForResolving skips it and lookups return the plain address until the batch finishes.
     */
    private void processResolving(){
        long size = addressesForResolving.size();
        if(size == 0) 
            return;
        List<Long> addresses = new ArrayList<>();
        Long maxSize = NetFlowConfigurations.getDnsBatchSize();
        if(size > maxSize)
            size = maxSize;
        synchronized(addressesForResolving){
            while(size-- > 0){
                Long ip = addressesForResolving.poll();
                // poll returns null when a concurrent flush has already emptied the queue after
                // the size was read.
                if(ip == null)
                    break;
                addresses.add(ip);
                //заглушка, чтобы не добавлять на resolving
                dnsNamesCouples.put(ip, 
                                    new SoftReference<>(
                                        new Couple(ip, NetFlowHelper.ipAddressToString(ip))
                                        )
                );
            }            
        }
        threadsRejected++;
        // Under CallerRunsPolicy this may execute the whole batch synchronously in the current
        // thread.
        dnsThreadsPool.submit(new DnsResolverThread(addresses));
    }
    
    /**
     * Local addresses are queued only when NetBIOS is on, and external ones only when DNS is on in
     * persistent mode. Addresses already in the cache or already queued are ignored.
     */
    public void addForResolving(String address){
        if(address == null)
            return;
        Long ip = NetFlowHelper.ipAddressToLong(address);
        if(NetFlowHelper.ipAddressIsLocal(ip)){//for Local
            if(!NetFlowConfigurations.getNetBiosEnabled())
                return;
        }else{//for External
            if(!NetFlowConfigurations.getDnsEnabled() || !NetFlowHelper.DNS_RESOLVING_TYPE_PERSISTENT.equals(NetFlowConfigurations.getDnsResolution()))
                return;
        }
        // Also true for placeholders, and for entries whose soft referent was cleared but not yet
        // removed.
        if(dnsNamesCouples.containsKey(ip))
            return;
        boolean flush;
        synchronized(addressesForResolving){
            if(addressesForResolving.contains(ip))
                return;
            addressesForResolving.add(ip);
            // The flush decision is taken under the lock, but processResolving runs after the lock
            // is released.
            flush = addressesForResolving.size() >= NetFlowConfigurations.getDnsBatchSize();
        }
        if(flush)
            processResolving();
    }
    
    /*
    * ищет имя хоста по введенному ip в кэше. Если не найден - возвращает введенный ip.
    */
    public String findHostNameFromCache(String address){
        Long ip = NetFlowHelper.ipAddressToLong(address);
        // A null ip means the text could not be converted, so the input is returned unchanged.
        if(ip == null)
            return address;
        String res = findHostNameFromCache(ip);
        if(res == null)
            return address;
        else
            return res;
    }
    
    /*
    * ищет имя хоста по введенному ip. Если не найден - возвращает null. 
    */
    private String findHostNameFromCache(Long ip){
        if(ip == null)
            return null;
        // Collections.synchronizedMap uses the returned map itself as its mutex, so this block
        // makes the get and the remove atomic with respect to other map calls.
        synchronized(dnsNamesCouples){
            SoftReference<Couple> couple = dnsNamesCouples.get(ip);
            if(couple == null){
                return null;
            }
            // The referent was collected, so the entry is removed; a later addForResolving can
            // then queue the address again.
            if(couple.get() == null){
                dnsNamesCouples.remove(ip);
                return null;
            }
            return couple.get().getHostName();            
        }
    }    
    /*
    * получить имя хоста для ip в соответствии с установленными настройками (dns and netbiosenabled) 
    * 
    * Работает только если DNS включен и установлен режим DNS_RESOLVING_TYPE_ON_DEMAND: разрешение идет не в пакетном режиме, а сразу.
    * - ищет имя хоста по введенному ip в кэше. Если не найден - определяем имя хоста и записываем в кэш.
    */
    public String getHostNameWithWidgets(String address){
        if(address == null)
            return null;
        // Input that is not an IP address is returned as is.
        if(!NetFlowHelper.isIpAddress(address))
            return address;
        Boolean netBiosEnabled = NetFlowConfigurations.getNetBiosEnabled();
        Boolean dnsEnabled = NetFlowConfigurations.getDnsEnabled();
        final boolean onDemand = NetFlowHelper.DNS_RESOLVING_TYPE_ON_DEMAND.equals(NetFlowConfigurations.getDnsResolution());
        Long ip = NetFlowHelper.ipAddressToLong(address);
        // Only DNS enabled together with on-demand mode resolves here; NetBIOS alone does not
        // trigger a lookup.
        if(!dnsEnabled || !onDemand)
            return address;
        String res = findHostNameFromCache(ip);
        if(res != null)
            return res;
        String host = address;
        // A local address keeps its text when NetBIOS is off.
        if(NetFlowHelper.ipAddressIsLocal(ip)){//for Local
            if(netBiosEnabled)
                host = getNetBiosName(address);            
        }else{//for External
            host = getHostName(address);                            
        }
        // dnsEnabled is already true at this point, so the result is cached even when it is only
        // the bare address.
        if(netBiosEnabled || dnsEnabled){
            synchronized(dnsNamesCouples){
                // Putting only if the key is absent keeps a name that a concurrent batch may
                // already have stored.
                if(!dnsNamesCouples.containsKey(ip))
                    dnsNamesCouples.put(ip, new SoftReference<>(new Couple(ip, host)));
            }
        }
        return host;
    }
    
    private String getNetBiosName(String address){
        try {
            // For a literal IP, getByName does no lookup; getHostName does the reverse lookup and
            // returns the textual address if that fails.
            InetAddress ia = InetAddress.getByName(address);
            return ia.getHostName();
        } catch (UnknownHostException ex) {
            NetFlowContextPlugin.LOGGER.warn(ex.getMessage());
            return address.toString();
        }
    }
    
    private String getHostName(String address){
        String host = address;
        try {
            Record opt = null;
            Resolver res = new ExtendedResolver();
            Name name = ReverseMap.fromAddress(address);
            int type = Type.PTR;
            int dclass = DClass.IN;
            Record rec = Record.newRecord(name, type, dclass);
            Message query = Message.newQuery(rec);
            Message response = res.send(query);
            Record[] answers = response.getSectionArray(Section.ANSWER);
            if (answers.length == 0)
                host = address;
            else{
                host = answers[0].rdataToString();
                host = host.replaceFirst("\\.$", ""); // .net вместо .net.                
            }
        } catch (Exception ex){
            NetFlowContextPlugin.LOGGER.debug(ex);
            ex.printStackTrace();
        }
        return host;
    }
    
    
    /**
     * Resolves one batch. Local addresses go through InetAddress one at a time, and external ones
     * are sent as one DNS message each, with a single PTR question.
     */
    private class DnsResolverThread implements Runnable {
        /**
         * The batch is split by locality once, when the task is constructed.
         */
        private final List<Long> localsIp = new ArrayList<>();
        private final List<Long> externalsIp = new ArrayList<>();
    
        public DnsResolverThread(List<Long> parameters) {
            for(Long ip:parameters){
                if(NetFlowHelper.ipAddressIsLocal(ip))
                    localsIp.add(ip);
                else
                    externalsIp.add(ip);
            }
        }
        @Override
        public void run() {
            long longTime = System.currentTimeMillis();
            // Balances the increment made in processResolving before submission.
            threadsRejected--;
            resolveLocalsIp();
            try {
                // An IOException escaping the external pass is only logged, so the batch time is
                // still recorded.
                resolveExternalsIp();
            } catch (IOException ex) {
                NetFlowContextPlugin.LOGGER.warn(ex.getMessage());
            }
            longTime = System.currentTimeMillis() - longTime;
            // After 100 batches, the total is folded into its average and the count resets to 1.
            // For example, 100 batches totalling 30000 ms give totalTime 300 and count 1; a next
            // batch of 500 ms makes the average (300+500)/2 = 400.
            synchronized(totalTime){
                totalTime += longTime;
                synchronized(totalCount){
                    totalCount++;
                    if(totalCount >= DNS_QUERY_DEFALT_BATCH_SIZE){
                        totalTime /= totalCount;
                        totalCount = 1L;
                    }
                }
            }
        }
        
        private String unreverseAddress(Name name){
			return name.getLabelString(3)+"."+name.getLabelString(2)+"."+name.getLabelString(1)+"."+name.getLabelString(0);
        }
        
        private void resolveExternalsIp() throws IOException{
            Record opt = null;
            Resolver res = new ExtendedResolver();
            List<Record> collected = new ArrayList<>();
            for(Long ip:externalsIp){
                String address = NetFlowHelper.ipAddressToString(ip);
                Name name = ReverseMap.fromAddress(address);
                int type = Type.PTR;
                int dclass = DClass.IN;
                Record rec = Record.newRecord(name, type, dclass);
                // Each address gets its own query with a single question, and the answers of all
                // queries are collected for the loop below; a failed query loses only its address.
                try {
                    Collections.addAll(collected, res.send(Message.newQuery(rec)).getSectionArray(Section.ANSWER));
                } catch (IOException ex) {
                    NetFlowContextPlugin.LOGGER.debug(ex);
                }
            }
            // пакет без внешних адресов - запрашивать нечего
            if(externalsIp.isEmpty())
                return;
            // Addresses with no matching answer keep their placeholder, so their cached name
            // remains the dotted address text.
            Record[] answers = collected.toArray(new Record[0]);
            if(answers.length == 0)
                NetFlowContextPlugin.LOGGER.debug("Dns resolver not answered!");
            for(int i = 0; i < answers.length; i++) {
                String host = answers[i].rdataToString();
                host = host.replaceFirst("\\.$", ""); // .net вместо .net.
                String address = unreverseAddress(answers[i].getName());
                Long ip = NetFlowHelper.ipAddressToLong(address);
                // Long is passed as an Object, so this removes the element equal to ip, not an
                // index.
                externalsIp.remove(ip);
                synchronized(dnsNamesCouples){
                    // A live couple is updated in place; a missing or collected one is replaced
                    // with a new soft reference.
                    if(!dnsNamesCouples.containsKey(ip))
                        dnsNamesCouples.put(ip, new SoftReference<>(
                                new Couple(ip, host)
                            )
                        );
                    else{
                        Couple couple = dnsNamesCouples.get(ip).get();
                        if(couple != null)
                            couple.setHostName(host);
                        else
                            dnsNamesCouples.put(ip, new SoftReference<>(
                                    new Couple(ip, host)
                                )
                            );
                    }
                }
            }
        }

        /**
         * Each local address is looked up one after another through getNetBiosName, and each
         * lookup blocks the task.
         */
        private void resolveLocalsIp() {
            for(Long ip:localsIp){
                String address = NetFlowHelper.ipAddressToString(ip);
                String host = getNetBiosName(address);
                synchronized(dnsNamesCouples){
                    if(!dnsNamesCouples.containsKey(ip))
                        dnsNamesCouples.put(ip, new SoftReference<>(
                                new Couple(ip, host)
                            )
                        );
                    else{
                        Couple couple = dnsNamesCouples.get(ip).get();
                        if(couple != null)
                            couple.setHostName(host);
                        else
                            dnsNamesCouples.put(ip, new SoftReference<>(
                                    new Couple(ip, host)
                                )
                            );
                    }
                }  
            }                
        }
    }
    
   
    
    /**
     * Cache value pairing an address with its current host name; it is reachable only through a
     * SoftReference in dnsNamesCouples.
     */
    private class Couple {
        private final Long address;
        private String hostName;
        public Couple(Long address, String hostName){
            this.address = address;
            this.hostName = hostName;
        }
        
        @Override        
        protected void finalize() throws Throwable {
            NetFlowContextPlugin.LOGGER.debug("Finalize DNS couple: " + NetFlowHelper.ipAddressToString(address) + " = " + hostName);
            dnsNamesCouples.remove(address);
            // The count is reported by the timer task's log line.
            coupleDeleted++;
        }

        public Long getAddress() {
            return address;
        }

        public String getHostName() {
            return hostName;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }
    }
}
