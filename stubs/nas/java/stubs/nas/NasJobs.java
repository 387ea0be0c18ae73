// Replacement NAS server (stubs/nas) used by this project's tests and start command; not the real NAS firmware.
package stubs.nas;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Work that runs in the background under a pid the client polls: search, copy/move, archives, sizes. */
final class NasJobs {
    static final int SEARCH_LIMIT = 500;

    static final class Job {
        final int pid;
        volatile int percent = -1;
        volatile String state = "waiting";
        volatile String file = "";
        volatile int error = -1;
        volatile boolean cancelled;
        volatile boolean done;
        volatile boolean overlimit;
        final List<File> found = Collections.synchronizedList(new ArrayList<>());
        final List<Long> sizes = Collections.synchronizedList(new ArrayList<>());

        Job(int pid) {
            this.pid = pid;
        }

        void finish() {
            percent = 100;
            state = "ending";
            done = true;
        }

        void fail(int code) {
            error = code;
            state = "error";
            done = true;
        }
    }

    interface Work {
        void run(Job job) throws Exception;
    }

    private final AtomicInteger nextPid = new AtomicInteger(1000);
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "nas-job");
        t.setDaemon(true);
        return t;
    });
    private final NasFiles files;

    NasJobs(NasFiles files) {
        this.files = files;
    }

    Job get(String pid) {
        try {
            return jobs.get(Integer.parseInt(pid.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    Job start(Work work) {
        Job job = new Job(nextPid.getAndIncrement());
        jobs.put(job.pid, job);
        pool.submit(() -> {
            try {
                job.state = "running";
                work.run(job);
                if (job.cancelled) job.fail(NasServer.ERR_STOPPED);
                else if (!job.done) job.finish();
            } catch (NasFiles.NasError e) {
                job.fail(e.code);
            } catch (Exception e) {
                job.fail(NasServer.ERR_PARAM);
            }
        });
        return job;
    }

    void shutdown() {
        pool.shutdownNow();
    }

    Job search(File dir, String keyword) {
        String key = keyword.toLowerCase(Locale.ROOT);
        return start(job -> walk(dir, key, job));
    }

    private void walk(File dir, String key, Job job) {
        for (File f : files.children(dir)) {
            if (job.cancelled || job.overlimit) return;
            if (f.getName().toLowerCase(Locale.ROOT).contains(key)) {
                if (job.found.size() >= SEARCH_LIMIT) {
                    job.overlimit = true;
                    return;
                }
                job.found.add(f);
            }
            if (f.isDirectory()) walk(f, key, job);
        }
    }

    /** Copies or moves items into dest; a clash without overwrite fails with 5008 before any work. */
    Job copyMove(List<File> sources, File dest, boolean overwrite, boolean move) throws NasFiles.NasError {
        if (!dest.isDirectory()) throw new NasFiles.NasError(NasServer.ERR_NOT_FOUND);
        long total = 0;
        for (File s : sources) {
            File t = new File(dest, s.getName());
            if (dest.toPath().startsWith(s.toPath())) throw new NasFiles.NasError(NasServer.ERR_INTO_ITSELF);
            if (t.exists() && !overwrite) throw new NasFiles.NasError(NasServer.ERR_EXISTS);
            total += NasFiles.sizeOf(s);
        }
        final long all = Math.max(total, 1);
        return start(job -> {
            long[] progress = {0};
            for (File s : sources) {
                File t = new File(dest, s.getName());
                if (t.exists() && !t.equals(s)) NasFiles.removeTree(t);
                if (move) {
                    job.file = s.getName();
                    Files.move(s.toPath(), t.toPath());
                    progress[0] += NasFiles.sizeOf(t);
                } else {
                    NasFiles.copyTree(s, t, progress, job);
                }
                job.percent = (int) Math.min(99, progress[0] * 100 / all);
            }
        });
    }

    Job compress(File dir, List<File> items, File archive, String type, String password) {
        return start(job -> NasArchives.compress(items, archive, type, password, job));
    }

    Job extract(File archive, File dest, String password, List<String> entries) {
        return start(job -> {
            dest.mkdirs();
            NasArchives.extract(archive, dest, password, entries, job);
        });
    }

    Job properties(List<File> items) {
        return start(job -> {
            for (File f : items) job.sizes.add(NasFiles.sizeOf(f));
        });
    }

    static void check(Job job) throws IOException {
        if (job.cancelled) throw new IOException("stopped");
    }
}
