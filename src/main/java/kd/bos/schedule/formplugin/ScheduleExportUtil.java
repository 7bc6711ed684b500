package kd.bos.schedule.formplugin;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.DeployScriptEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;
import kd.bos.schedule.dataentity.dao.ScheduleModelBinder;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.FileUtils;

/**
 * 调度数据导入导出类
 */
class ScheduleExportUtil
{
    private static final Log log = LogFactory.getLog(ScheduleExportUtil.class);

    private static final String SCHEDULE_DIR = "schedule";

    protected static final String DEPLOY_SCHEDULE_DATA = "deployDatas";

    protected static final String DEPLOY_SCRIPT_DATA = "deployScriptDatas";

    /**
     * Writes each schedule and the scripts its tasks use into a temp folder, zips them, uploads
     * the zip to the temp file cache and returns its URL. The three operation log records are
     * written only on success, because any exception is rethrown before them.
     */
    public static String getDeployFileDownloadUrl(List<DeployScheduleEntity> datas) throws IOException
    {
        String downLoadUrl = null;
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (!tmpDir.endsWith(File.separator))
        {
            tmpDir = tmpDir + File.separator;
        }
        //以traceId做哈希命名，防重名
        String tempZipPath = tmpDir + Hashing.sha256().hashString(RequestContext.get().getTraceId(), Charsets.UTF_8).toString();
        String scheduleDataPath = tempZipPath + File.separator + SCHEDULE_DIR;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String fileName = "schexport_" + sdf.format(new Date());
            DcBinder binder = new ScheduleModelBinder();
            DcxmlSerializer dcxmlSerializer = new DcxmlSerializer(binder);
            dcxmlSerializer.setNewlines(true);
            dcxmlSerializer.setIndent(true);
            dcxmlSerializer.setNeedDBIgnore(true);
            // If the folder already exists, its old files are deleted first so they do not end up
            // in the new zip.
            File dir = createTempFileDir(scheduleDataPath);
            Map<String, String> allDataNameMap = new HashMap<>(datas.size());
            Set<String> scriptIds = new HashSet<>(8);
            for (DeployScheduleEntity data : datas) {
                // createTempFile adds a random suffix, so two schedules with the same number never
                // overwrite each other on disk. A clash shows up later as a duplicate zip entry
                // instead.
                File file = File.createTempFile(String.format("schedule_%s", data.getScheduleMainEntity().getNumber()), ".schdata", dir);
                write2File(file, dcxmlSerializer.serializeToString(data, null));
                //真实的数据名称
                String trueFileName = String.format("schedule_%s.schdata",  data.getScheduleMainEntity().getNumber());
                // The key is the random on-disk name and the value is the name the entry gets
                // inside the zip.
                allDataNameMap.put(file.getName(), trueFileName);
                List<TaskDefineMainEntity> jobTaskMainEntityList = data.getJobTaskMainEntityList();
                // 收集脚本类型任务的脚本id
                if(jobTaskMainEntityList != null) {
                    for (TaskDefineMainEntity taskDefineMainEntity : jobTaskMainEntityList){
                        if(String.valueOf(4).equals(taskDefineMainEntity.getPluginType())) {
                            //插件类型为脚本才导出
                            if (StringUtils.isNotBlank(taskDefineMainEntity.getKsScriptId())) {
                                scriptIds.add(taskDefineMainEntity.getKsScriptId());
                            }
                        }
                    }
                }
            }
            // Scripts go into the same folder as the schedules so that doZip packs both into one
            // archive.
            createScriptFile(scriptIds, allDataNameMap, dir);
            // The zip is created in the parent of dir, so listing dir during zipping never picks
            // up the zip itself.
            downLoadUrl = zipFile(tempZipPath, dir, fileName, allDataNameMap);
        } catch (Exception e) {
            log.error("Schedule***zipFile error", e);
            throw e;
        }finally
        {
            try {
                // Removes the whole traceId folder, zip included. This is done after saveAsUrl has
                // copied the content into the cache, so the returned URL does not depend on these
                // files.
                String filePath = FileUtils.cleanString(tempZipPath);
                File zipFile = new File(filePath).getCanonicalFile();
                if (zipFile.exists()) {
                    deleteTempFile(zipFile);
                }
            } catch (IOException e) {
                log.error("Schedule***delete tempFile error", e);
            }
        }
        buildLogInfo("sch_schedule","sch_export");
        buildLogInfo("sch_job","job_export");
        buildLogInfo("sch_taskdefine","task_export");
        return downLoadUrl;
    }

    /**
     * A set of ids means a script shared by several tasks is fetched and written only once.
     */
    private static void createScriptFile(Set<String> scriptIds, Map<String, String> allDataNameMap, File dir) throws IOException {
        if(!scriptIds.isEmpty()) {
            List<DeployFile> scriptDeployFile = MetadataDao.getScriptDeployFile(scriptIds.toArray(new String[]{}));
            for (DeployFile deployFile : scriptDeployFile) {
                File scriptFile = File.createTempFile(deployFile.getFileName(), ".ts", dir);
                write2File(scriptFile, deployFile.getFileContent());
                allDataNameMap.put(scriptFile.getName(), deployFile.getFileName());
            }
        }
    }

    /**
     * Deletes recursively. A failed delete is neither logged nor thrown, so leftovers stay in the
     * temp dir.
     */
    private static void deleteTempFile(File file)
    {
        if(!file.isDirectory())
        {
            boolean fileDelete = file.delete();
            if(fileDelete)
            {
                log.debug("{} is deleted", file.getPath());
            }
        }else if(file.isDirectory())
        {
            File[] fileList = file.listFiles();
            for(int i=0;i<fileList.length;i++)
            {
                File delfile = fileList[i];
                if(!delfile.isDirectory())
                {
                    boolean isDelFile = delfile.delete();
                    if(isDelFile)
                    {
                        log.debug("{} is deleted", delfile.getPath());
                    }
                }else if(delfile.isDirectory())
                {
                    deleteTempFile(fileList[i]);
                }
            }
            boolean fileDelete = file.delete();
            if(fileDelete)
            {
                log.debug("{} is deleted", file.getPath());
            }
        }
    }

    private static void buildLogInfo(String formId, String opNumber){
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = doBuildLogInfo(formId, opNumber);
        logService.addLog(logInfo);
    }

    private static AppLogInfo doBuildLogInfo(String formId, String opNumber){
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("sys"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("调度数据导出", "ScheduleExportUtil_2","bos-schedule-formplugin");
        logInfo.setOpName(opNumber, opNameBridge);
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("调度数据导出成功。", "ScheduleExportUtil_1","bos-schedule-formplugin");
        logInfo.setOpDesc(opDescBridge, new String[0]);
        return logInfo;
    }

    /**
     * Only plain files are removed from an existing folder. A non-empty subfolder makes delete
     * fail and raises a RuntimeException.
     */
    private static File createTempFileDir(String scheduleDataPath)
    {
        String filePath = FileUtils.cleanString(scheduleDataPath);
        File dir = new File(filePath);
        if (!dir.exists())
        {
            if(!dir.mkdirs())
            {
                throw new RuntimeException("create temp dir error,path is " + dir.getAbsolutePath());
            }
        } else {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if(!files[i].delete())
                {
                    throw new RuntimeException("delete file fail,create temp dir error,path is " + dir.getAbsolutePath());
                }
            }
        }
        return dir;
    }

    /**
     * UTF-8 here matches the UTF-8 decoding in getImportData.
     */
    private static void write2File(File file, String content) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file.getCanonicalFile());
        OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "UTF-8")){
            writer.write(content);
        } catch (IOException e) {
            throw e;
        }
    }


    private static String zipFile(String tempZipPath, File srcDir, String fileName, Map<String, String> allDataNameMap)
            throws IOException
    {
        // The fallback applies only when fileName is blank. The exporter always passes a
        // timestamped name.
        String zipFileName = String.format("%s.zip", StringUtils.isNotBlank(fileName) ? fileName : "schexport_" + System.currentTimeMillis());
        File zipFile = new File(tempZipPath + File.separator + zipFileName);
        doZip(srcDir, zipFile, allDataNameMap);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(zipFile))) {
            return tempFileCache.saveAsUrl(zipFileName, in, 7200);
        }
    }

    private static void doZip(File dir, File dest, Map<String, String> allDataNameMap)
    {
        try (FileOutputStream fos = new FileOutputStream(dest);
            ZipOutputStream zos = new ZipOutputStream(fos))
        {
            // An empty base puts every entry at the root of the zip, which is where getImportData
            // reads entries by name suffix.
            String baseDir = "";
            File[] files = dir.listFiles();
            if ((files != null) && (files.length > 0)) {
                for (File f : files) {
                    compressFile(f, zos, baseDir, allDataNameMap);
                }
            }
            zos.close();
        }
        catch (Exception ex)
        {
            throw new KDException(BosErrorCode.bOS, ex.getMessage());
        }
    }

    private static void compressFile(File file, ZipOutputStream zos, String baseDir, Map<String, String> allDataNameMap)
    {
        if (!file.exists()) {
            return;
        }
        BufferedInputStream bis = null;
        try
        {
            bis = new BufferedInputStream(new FileInputStream(file));
            // Files missing from the map keep their on-disk name inside the zip.
            String trueFileName = allDataNameMap.getOrDefault(file.getName(), file.getName());
            ZipEntry entry = new ZipEntry(baseDir + trueFileName);
            zos.putNextEntry(entry);
            byte[] buf = new byte[1024];
            int count;
            while ((count = bis.read(buf)) != -1) {
                zos.write(buf, 0, count);
            }
        }
        catch (ZipException zipException) {
            String message = zipException.getMessage();
            String errorMsg = "";
            if(StringUtils.isNotBlank(message)) {
                // ZipOutputStream rejects a second entry with the same name. This happens when two
                // exported schedules share a number or two scripts share a file name.
                if (message.contains("duplicate entry")) {
                    String fileName = allDataNameMap.getOrDefault(file.getName(), file.getName());
                    // For a script file the pattern does not match, so the message shows the whole
                    // file name.
                    String scheduleNumber = getScheduleNumber(fileName);
                    errorMsg = String.format(ResManager.loadKDString("存在相同编码的调度计划：%s", "ScheduleExportUtil_3", "bos-schedule-formplugin"),
                            scheduleNumber);
                }
            }
            // For any other ZipException the message is empty.
            throw new KDException(BosErrorCode.bOS, errorMsg);
        } catch (Exception ex) {
            throw new KDException(BosErrorCode.bOS, ex.getMessage());
        } finally {
            try
            {
                if (bis != null) {
                    bis.close();
                }
            }
            catch (IOException closeException) {}
        }
    }

    private static String getScheduleNumber(String fileName) {
        // Non-greedy capture, so "schedule_A01.schdata" gives "A01".
        String regex = "schedule_(.*?)\\.schdata";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return fileName;
    }

    /**
     * Returns the parsed schedules under DEPLOY_SCHEDULE_DATA and the scripts under
     * DEPLOY_SCRIPT_DATA. Entries that are unreadable, too large or of an unknown type are listed
     * under "errFiles" instead of aborting the import. The cache entry is removed only after the
     * whole zip has been read without an IOException.
     */
    public static Map<String, Object> getImportData(String url) throws IOException {
        Map<String, Object> result = new HashMap<>();
        List<String> errFileNames = new ArrayList<>(10);
        DcBinder binder = new ScheduleModelBinder();
        DcxmlSerializer dcxmlSerializer = new DcxmlSerializer(binder);
        dcxmlSerializer.setNeedDBIgnore(true);

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<DeployScheduleEntity> deployScheduleEntities = new ArrayList<>(10);
        List<DeployScriptEntity> deployScriptEntities = new ArrayList<>(8);
        try (InputStream inStream = cache.getInputStream(url); ZipInputStream zipIn = new ZipInputStream(inStream)) {
            ZipEntry zipEntry;
            // One 5 MB buffer is reused for every entry, which caps each entry at 5 * 1024 * 1024
            // = 5242880 bytes.
            byte[] buf = new byte[5 * 1024 * 1024];
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    String fileName = zipEntry.getName();
                    // Normalises Windows-style separators so the suffix checks below work the same
                    // on every platform.
                    fileName = fileName.replace(File.separator, "/");
                    // The check has no leading dot, so any name ending in "schdata" counts as a
                    // schedule.
                    boolean isSchedule = StringUtils.endsWith(fileName, "schdata");
                    // The exporter writes scripts as .ts, and .ks is accepted as well.
                    boolean isKingScript = StringUtils.endsWith(fileName, ".ks") || StringUtils.endsWith(fileName, ".ts");
                    if (isSchedule) {
                        int len = readEntry(zipIn, buf);
                        if (len < 0) {
                            errFileNames.add(fileName);
                            continue;
                        }
                        String content = new String(buf, 0, len, StandardCharsets.UTF_8);
                        try {
                            // A file that fails to deserialize is recorded as an error and does
                            // not stop the remaining entries.
                            deployScheduleEntities.add((DeployScheduleEntity) dcxmlSerializer.deserializeFromString(content, null));
                        } catch (Exception e) {
                            errFileNames.add(fileName);
                        }
                    } else if(isKingScript) {
                        // 云脚本
                        int len = readEntry(zipIn, buf);
                        if (len < 0) {
                            errFileNames.add(fileName);
                            continue;
                        }
                        String scriptContent = new String(buf, 0, len, StandardCharsets.UTF_8);
                        DeployScriptEntity deployScriptEntity = new DeployScriptEntity(scriptContent, fileName);
                        deployScriptEntities.add(deployScriptEntity);
                    } else {
                        errFileNames.add(fileName);
                    }
                }
            }
        }
        cache.remove(url);
        result.put(DEPLOY_SCHEDULE_DATA, deployScheduleEntities);
        result.put(DEPLOY_SCRIPT_DATA, deployScriptEntities);
        result.put("errFiles", errFileNames);
        return result;
    }

    /**
     * Fills buf from the current entry and returns the byte count, or -1 if the entry does not
     * fit. An entry of exactly buf.length bytes is accepted, because the probe read then hits the
     * entry's end.
     */
    private static int readEntry(InputStream in, byte[] buf) throws IOException {
        int len = 0;
        int count;
        while (len < buf.length && (count = in.read(buf, len, buf.length - len)) != -1) {
            len += count;
        }
        // On a ZipInputStream, read returns -1 at the end of the current entry, not at the end of
        // the archive. The probe byte it consumes is lost, which does not matter because the entry
        // is rejected anyway.
        if (len == buf.length && in.read() != -1) {
            return -1;
        }
        return len;
    }
}
