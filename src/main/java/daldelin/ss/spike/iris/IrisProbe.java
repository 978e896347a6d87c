package daldelin.ss.spike.iris;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import daldelin.ss.spike.SpikeMetrics;

/**
 * Наблюдение за сборками конвейера Iris без вмешательства в рендер: время, путь
 * и лог последних сборок. Заполняется миксинами.
 */
public final class IrisProbe {

    private IrisProbe(){}

    // --- I1: тумблер и счётчики ---
    public static volatile boolean i1Enabled=true;
    /**
     * Plain longs without synchronization; concurrent increments can be lost, so treat the values
     * as approximate.
     */
    public static long i1Calls,i1Reused;

    /** Число сборок конвейера за сеанс. */
    private static final AtomicInteger BUILDS=new AtomicInteger();
    /** Σ мс сборок за сеанс. */
    private static volatile double buildMsTotal;
    /** "N мс, детали" последней сборки. */
    private static volatile String lastBuild="—";
    /** "путь, пак" последней сборки. */
    private static volatile String lastBuildPath="—";
    /**
     * The build start state lives in single static fields, so overlapping builds on different
     * threads would overwrite each other's start time, path and dimension.
     */
    private static long buildT0;            // время начала текущей сборки
    private static String buildPath="?";
    private static String buildDimension="?";
    /** Последние сборки, не более BUILD_LOG_MAX записей, по одной на строку. */
    private static final ArrayDeque<String> BUILD_LOG=new ArrayDeque<>();
    private static final int BUILD_LOG_MAX=32;

    /** Число сборок за сеанс. */
    public static int builds(){return BUILDS.get();}
    /** Σ мс сборок за сеанс. */
    public static double buildMsTotal(){return buildMsTotal;}
    public static String lastBuild(){return lastBuild;}
    public static String lastBuildPath(){return lastBuildPath;}

    // Начало сборки: запоминаем измерение, определяем путь по стеку и засекаем время.
    public static void onBuildHead(String dimension,String lastDimension){
        buildDimension=dimension;
        buildPath=classify(dimension,lastDimension);
        buildT0=SpikeMetrics.start();
    }

    // Конец сборки: учитываем время, пишем запись в лог сборок и в метрики.
    public static void onBuildReturn(String pack,boolean fallback,String pipelineType){
        double ms=SpikeMetrics.elapsedMs(buildT0);
        BUILDS.incrementAndGet();
        // A non-atomic read-modify-write on a volatile double; only one updating thread keeps the
        // sum exact.
        buildMsTotal+=ms;
        String details="пак="+pack+" изм="+buildDimension+" путь="+buildPath
            +" конвейер="+pipelineType+(fallback?" FALLBACK":"");
        lastBuild=String.format(Locale.ROOT,"%.0f мс, %s",ms,details);
        lastBuildPath=buildPath+", "+pack;
        synchronized(BUILD_LOG){
            // The "#N" number is read after the increment, outside the append, so a concurrent
            // build can skip or repeat numbers.
            BUILD_LOG.addLast("#"+BUILDS.get()+" "+lastBuild);// номер сборки нужен buildLogSince
            while(BUILD_LOG.size()>BUILD_LOG_MAX)BUILD_LOG.removeFirst();
        }
        SpikeMetrics.record("iris.pipeline.build",ms,details);
    }

    /** Записи лога сборок с номером больше {@code afterBuilds}, через " | ". */
    public static String buildLogSince(int afterBuilds){
        StringBuilder sb=new StringBuilder();
        synchronized(BUILD_LOG){
            // Assumes entries are numbered consecutively up to BUILDS. With 40 builds and 32
            // entries, first = 40 - 32 + 1 = 9.
            int first=BUILDS.get()-BUILD_LOG.size()+1;// номер сборки под первой записью в BUILD_LOG
            int n=first;
            for(String s:BUILD_LOG){
                // Passing the value last returned by builds() yields only the builds since then; 0
                // yields the whole retained log.
                if(n>afterBuilds){
                    if(sb.length()>0)sb.append(" | ");
                    sb.append(s);
                }
                n++;
            }
        }
        return sb.toString();
    }

    // Последнее время перезагрузки по каждому паку.
    private static final Map<String,Double> RELOAD_MS_BY_PACK=new ConcurrentHashMap<>();

    static void rememberReload(String pack,double ms){
        // Written as !(ms>=0) so that NaN is rejected along with negative values.
        if(pack==null || !(ms>=0))return;
        RELOAD_MS_BY_PACK.put(pack,ms);
    }

    static Double lastReloadMs(String pack){
        return pack==null?null:RELOAD_MS_BY_PACK.get(pack);
    }

    // Определяет путь сборки по стеку вызовов.
    private static String classify(String dimension,String lastDimension){
        try{
            return StackWalker.getInstance().walk(frames->{
                String other=null;
                // Only the 64 nearest frames are inspected; a trigger deeper in the stack
                // classifies as "другое" or "?".
                for(StackWalker.StackFrame f:(Iterable<StackWalker.StackFrame>)frames.limit(64)::iterator){
                    String m=f.getMethodName(),c=f.getClassName();
                    // The checks are ordered by priority, and the nearest matching frame wins, so
                    // a reset inside a frame-time setup counts as a world change.
                    if(m.contains("resetPipeline")){
                        String where=IrisScenario.joinInProgress()?"вход в мир":"смена мира";
                        return dimension.equals(lastDimension)?where+", то же измерение":where+", измерение "+lastDimension+" → "+dimension;
                    }
                    if(m.contains("setupPipeline"))return "кадр (лениво)";
                    if(m.equals("onLoadingComplete"))return "титульный экран";
                    if(m.equals("reload") && c.equals("net.irisshaders.iris.Iris"))return "Iris.reload";
                    // Remembers the first foreign caller only as a fallback label, in case no
                    // known trigger is found.
                    if(other==null && !c.startsWith("net.irisshaders.") && !c.startsWith("daldelin.ss.") && !c.startsWith("java."))
                        other=c+"."+m;// первый кадр вне Iris, DaldelinSS и JDK
                }
                return other==null?"?":"другое: "+other;
            });
        }catch(Throwable t){
            return "? ("+t.getClass().getSimpleName()+")";
        }
    }
}
