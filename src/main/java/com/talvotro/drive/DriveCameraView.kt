/*
 * Shows a CameraX back-camera preview inside a React Native view and binds preview, still capture
 * and frame analysis to the current activity's lifecycle. Throttled frames go through text
 * recognition, object detection and frame metrics into a signal engine. When the engine triggers,
 * the view shoots a three-shot JPEG burst, keeps the highest-scoring photo and reports it as a
 * candidate event. Every attach, pause, detach and rebind bumps bindGeneration, so delayed binds,
 * health checks and stream callbacks from an older bind drop themselves. The ready event waits
 * until both the preview and the analysis stream deliver, and a repeating health check rebinds a
 * stalled camera a limited number of times.
 */
package com.talvotro.drive

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The view takes a ThemedReactContext instead of the standard View constructors, which lint
 * reports; the annotation silences that check.
 */
@SuppressLint("ViewConstructor")
class DriveCameraView(
    private val reactContext: ThemedReactContext,
) : FrameLayout(reactContext), LifecycleEventListener {
    /**
     * COMPATIBLE mode renders the preview through a TextureView, and FILL_CENTER crops the stream
     * to fill the view without letterboxing.
     */
    private val previewView = PreviewView(reactContext).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }

    /**
     * Analysis callbacks run one at a time on this thread. Capture callbacks and the burst scoring
     * run on the other executor, so scoring photos never holds up frame analysis.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val captureExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val metricsExtractor = DriveFrameMetricsExtractor()
    private val signalEngine = DriveFrameSignalEngine()
    private val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val objectDetector = ObjectDetection.getClient(
        ObjectDetectorOptions.Builder()
            .setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
            .enableMultipleObjects()
            .enableClassification()
            .build(),
    )
    /**
     * Claimed by compareAndSet when a burst starts and cleared on every finishBurst path; while it
     * is set, analyzeFrame closes frames without analysing them.
     */
    private val burstInFlight = AtomicBoolean(false)

    /**
     * Read on the analysis and capture threads, so these flags are volatile; moving is handed to
     * the signal engine with each evaluation.
     */
    @Volatile private var active = false
    @Volatile private var moving = false
    private var previewUseCase: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var cameraProvider: ProcessCameraProvider? = null
    @Volatile private var attached = false
    /**
     * Changed only on the main thread. Scheduled closures capture the value and stop if it has
     * moved on, so only the newest bind stays live.
     */
    private var bindGeneration = 0
    /**
     * Counts bindCamera calls that passed the permission and lifecycle checks. It resets on attach
     * and on ready, and retryCamera gives up once it reaches MAX_BIND_ATTEMPTS.
     */
    private var bindAttempts = 0
    private var previewStreamObserver: Observer<PreviewView.StreamState>? = null

    /**
     * analysisStreaming is set from the analysis thread on the first frame of a bind and
     * previewStreaming from the preview stream state. readyDispatched limits each bind to one
     * ready event, and lastFrameAt feeds stall detection.
     */
    @Volatile private var analysisStreaming = false
    @Volatile private var previewStreaming = false
    private var readyDispatched = false
    @Volatile private var lastFrameAt = 0L
    /**
     * Read and written only on the analysis thread, to throttle analysis to ANALYSIS_INTERVAL_MS.
     */
    private var lastAnalysisStartedAt = 0L

    /**
     * Counters reported in stats events; every write happens on the main thread, either in the ML
     * Kit completion listener or through mainHandler posts.
     */
    private var analyzedFrames = 0L
    private var triggerCount = 0L
    private var candidateCount = 0L
    private var discardedFiles = 0L
    private var lastStatsEmittedAt = 0L
    /**
     * Times of emitted candidates, oldest first, trimmed to the last hour. The lock is needed
     * because finishBurst appends from the capture thread while belowCandidateCap trims from the
     * main thread.
     */
    private val candidateTimes = ArrayDeque<Long>()
    private val candidateTimesLock = Any()

    init {
        addView(previewView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Delivers host resume, pause and destroy callbacks until release removes the listener.
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * A repeated value returns early, so resending the same prop does not wipe the counters.
     * Switching off only stops new analysis, and a running burst ends at its next shot because
     * captureAt checks active.
     */
    fun setAnalysisActive(value: Boolean) {
        if (active == value) return
        active = value
        if (value) {
            signalEngine.reset()
            metricsExtractor.reset()
            analyzedFrames = 0L
            triggerCount = 0L
            candidateCount = 0L
            discardedFiles = 0L
            lastAnalysisStartedAt = 0L
            // Forced so the script side sees the zeroed counters at once instead of after the
            // one-second throttle.
            emitStats(force = true)
        }
    }

    fun setMoving(value: Boolean) {
        moving = value
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // The first bind waits CAMERA_HANDOFF_DELAY_MS (500 ms) and starts with a fresh attempt
        // budget.
        scheduleBind(CAMERA_HANDOFF_DELAY_MS, resetAttempts = true)
    }

    override fun onDetachedFromWindow() {
        attached = false
        // The bump drops every pending bind, retry and health check before the camera is released.
        // A detached view may be attached again, so the executors stop only in release.
        bindGeneration += 1
        releaseBoundUseCases()
        super.onDetachedFromWindow()
    }

    /**
     * Called by DriveCameraManager when React Native drops the view for good.
     */
    fun release() {
        // Clearing active first makes any running burst stop at its next step. shutdownNow drops
        // tasks still queued on either executor.
        active = false
        reactContext.removeLifecycleEventListener(this)
        textRecognizer.close()
        objectDetector.close()
        analysisExecutor.shutdownNow()
        captureExecutor.shutdownNow()
    }

    override fun onHostResume() {
        // Rebinds only when nothing is bound, for example after onHostPause or onHostDestroy
        // released the camera.
        if (attached && imageAnalysis == null) {
            scheduleBind(CAMERA_RETRY_DELAY_MS)
        }
    }

    override fun onHostPause() {
        // A paused app gets no frames, so the camera is released and the health check stopped
        // instead of counting the pause as a stalled stream; onHostResume binds again.
        bindGeneration += 1
        releaseBoundUseCases()
    }

    override fun onHostDestroy() {
        // Unlike a pause, this also switches analysis off, so frames from a later rebind are not
        // analysed until setAnalysisActive(true) is called.
        active = false
        bindGeneration += 1
        releaseBoundUseCases()
    }

    /**
     * Returns without effect while detached. Bumping the generation before posting cancels any
     * earlier pending bind, retry or health check, so only the latest scheduled bind runs.
     */
    private fun scheduleBind(delayMs: Long, resetAttempts: Boolean = false) {
        if (!attached) return
        if (resetAttempts) bindAttempts = 0
        val generation = ++bindGeneration
        mainHandler.postDelayed({
            if (attached && generation == bindGeneration) bindCamera(generation)
        }, delayMs)
    }

    /**
     * A missing permission or lifecycle owner emits an error without a retry and without using up
     * an attempt.
     */
    private fun bindCamera(generation: Int) {
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            emitError("camera_permission", "Camera permission is required for Drive Mode.")
            return
        }
        val lifecycleOwner = reactContext.currentActivity as? LifecycleOwner
        if (lifecycleOwner == null) {
            emitError("camera_lifecycle", "Drive Mode could not attach to the active screen.")
            return
        }
        bindAttempts += 1
        val providerFuture = ProcessCameraProvider.getInstance(reactContext)
        providerFuture.addListener({
            // The provider future may complete after a detach, pause or newer bind, so the
            // generation is checked again on the main executor.
            if (!attached || generation != bindGeneration) return@addListener
            try {
                val provider = providerFuture.get()
                // Unbinds anything left over and clears the stream flags, so this bind has to
                // prove readiness again.
                releaseBoundUseCases()
                analysisStreaming = false
                previewStreaming = false
                lastFrameAt = 0L
                readyDispatched = false

                // Falls back to ROTATION_0 when the preview view has no display yet.
                val currentRotation = previewView.display?.rotation ?: Surface.ROTATION_0
                val preview = Preview.Builder()
                    .setTargetRotation(currentRotation)
                    .build()
                    .also { useCase ->
                        useCase.setSurfaceProvider(previewView.surfaceProvider)
                    }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setJpegQuality(90)
                    .setTargetRotation(currentRotation)
                    .build()
                // Asks for 1280x720 analysis frames and falls back to the closest larger size,
                // then a smaller one.
                val resolutionSelector = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(1280, 720),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                        ),
                    )
                    .build()
                // KEEP_ONLY_LATEST delivers no new frame until the current ImageProxy is closed,
                // so every path in analyzeFrame must close it or analysis stalls.
                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(resolutionSelector)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setTargetRotation(currentRotation)
                    .build()
                    .also { useCase ->
                        useCase.setAnalyzer(analysisExecutor) { image -> analyzeFrame(image) }
                    }

                // Any exception from fetching the provider or binding lands in the catch below and
                // goes through the retry budget.
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    capture,
                    analysis,
                )
                // Stored only after a successful bind, so releaseBoundUseCases unbinds exactly
                // these use cases.
                cameraProvider = provider
                previewUseCase = preview
                imageCapture = capture
                imageAnalysis = analysis
                observePreviewStream(lifecycleOwner, generation)
                // The first health check runs after CAMERA_START_TIMEOUT_MS (4000 ms), which gives
                // the streams time to start.
                scheduleStreamHealthCheck(generation, CAMERA_START_TIMEOUT_MS)
            } catch (e: Exception) {
                retryCamera(generation, "Drive Mode camera could not start.")
            }
        }, ContextCompat.getMainExecutor(reactContext))
    }

    /**
     * Removing the previous observer keeps one observer per bind. States that arrive for an older
     * generation are ignored.
     */
    private fun observePreviewStream(lifecycleOwner: LifecycleOwner, generation: Int) {
        previewStreamObserver?.let { previewView.previewStreamState.removeObserver(it) }
        val observer = Observer<PreviewView.StreamState> { state ->
            if (!attached || generation != bindGeneration) return@Observer
            previewStreaming = state == PreviewView.StreamState.STREAMING
            if (previewStreaming) maybeEmitReady(generation)
        }
        previewStreamObserver = observer
        previewView.previewStreamState.observe(lifecycleOwner, observer)
    }

    /**
     * Runs for every frame while attached, even when analysis is off, so the health check still
     * sees frames. Only the first frame of a bind posts the readiness check, which reads the other
     * flags on the main thread.
     */
    private fun markFrameStreaming() {
        lastFrameAt = System.currentTimeMillis()
        if (analysisStreaming) return
        analysisStreaming = true
        val generation = bindGeneration
        mainHandler.post { maybeEmitReady(generation) }
    }

    /**
     * The preview and analysis signals can arrive in either order, and whichever comes second
     * emits ready. Resetting bindAttempts gives a later stall the full retry budget.
     */
    private fun maybeEmitReady(generation: Int) {
        if (!attached || generation != bindGeneration || readyDispatched || !analysisStreaming || !previewStreaming) return
        readyDispatched = true
        bindAttempts = 0
        emitCameraState(true, "Camera and live analyzer are ready.")
        dispatchEvent(DriveCameraEvent.EVENT_READY, Arguments.createMap())
    }

    /**
     * Keeps rescheduling itself while healthy. A frame last seen 2500 ms ago passes because it is
     * within 3000 ms, and the next check runs 2000 ms later; a frame 3100 ms old, or a stream flag
     * still false, leads to a retry.
     */
    private fun scheduleStreamHealthCheck(generation: Int, delayMs: Long) {
        mainHandler.postDelayed({
            if (!attached || generation != bindGeneration) return@postDelayed
            val now = System.currentTimeMillis()
            val receivingFrames = analysisStreaming && previewStreaming && now - lastFrameAt <= FRAME_STALL_TIMEOUT_MS
            if (receivingFrames) {
                scheduleStreamHealthCheck(generation, STREAM_HEALTH_INTERVAL_MS)
                return@postDelayed
            }
            retryCamera(generation, "Camera preview did not start. Close other camera apps and try again.")
        }, delayMs)
    }

    /**
     * Tells the script side the camera went down only if ready had been announced. With attempts
     * at 1 or 2 it rebinds after 600 ms; at 3 it emits finalMessage instead.
     */
    private fun retryCamera(generation: Int, finalMessage: String) {
        if (!attached || generation != bindGeneration) return
        val hadBeenReady = readyDispatched
        readyDispatched = false
        analysisStreaming = false
        previewStreaming = false
        releaseBoundUseCases()
        if (hadBeenReady) emitCameraState(false, "Camera stream interrupted · restarting safely")
        if (bindAttempts < MAX_BIND_ATTEMPTS) {
            scheduleBind(CAMERA_RETRY_DELAY_MS)
        } else {
            emitError("camera_stream", finalMessage)
        }
    }

    /**
     * The observer is removed and the analyzer cleared first, so no more frames reach
     * analyzeFrame. Unbind failures are swallowed, and the nulled fields let onHostResume see that
     * nothing is bound.
     */
    private fun releaseBoundUseCases() {
        previewStreamObserver?.let { previewView.previewStreamState.removeObserver(it) }
        previewStreamObserver = null
        imageAnalysis?.clearAnalyzer()
        val useCases = listOfNotNull(previewUseCase, imageCapture, imageAnalysis)
        if (useCases.isNotEmpty()) {
            cameraProvider?.let { provider -> runCatching { provider.unbind(*useCases.toTypedArray()) } }
        }
        previewUseCase = null
        imageCapture = null
        imageAnalysis = null
    }

    /**
     * Runs on the analysis executor. Every early return closes the proxy, and otherwise the ML Kit
     * completion listener closes it.
     */
    private fun analyzeFrame(imageProxy: ImageProxy) {
        if (!attached) {
            imageProxy.close()
            return
        }
        markFrameStreaming()
        if (!active || burstInFlight.get()) {
            imageProxy.close()
            return
        }

        val now = System.currentTimeMillis()
        // Example: analysis started at 1000 ms, so a frame at 1100 ms is dropped (100 < 160) and a
        // frame at 1170 ms is analysed.
        if (now - lastAnalysisStartedAt < ANALYSIS_INTERVAL_MS) {
            imageProxy.close()
            return
        }
        lastAnalysisStartedAt = now

        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }

        // Metrics are taken before ML Kit starts, so a failed extraction drops the frame without
        // launching any tasks.
        val metrics = try {
            metricsExtractor.extract(imageProxy)
        } catch (e: Exception) {
            imageProxy.close()
            return
        }

        // ML Kit gets the rotation so it sees an upright image; its boxes are then in upright
        // coordinates, which is why width and height are swapped below.
        val rotation = imageProxy.imageInfo.rotationDegrees
        val inputImage = InputImage.fromMediaImage(mediaImage, rotation)
        val textTask = textRecognizer.process(inputImage)
        val objectTask = objectDetector.process(inputImage)

        // whenAllComplete fires when both tasks finish, whether they succeed or fail. The listener
        // runs on the main thread, and a failed detector contributes null text or no objects
        // instead of dropping the frame.
        Tasks.whenAllComplete(textTask, objectTask).addOnCompleteListener(ContextCompat.getMainExecutor(reactContext)) {
            try {
                analyzedFrames += 1
                val text = if (textTask.isSuccessful) textTask.result else null
                val objects = if (objectTask.isSuccessful) objectTask.result else emptyList()
                // Example: a 1280x720 buffer with rotation 90 is treated as 720 wide and 1280
                // high.
                val rotated = rotation == 90 || rotation == 270
                val width = if (rotated) imageProxy.height else imageProxy.width
                val height = if (rotated) imageProxy.width else imageProxy.height
                val signal = buildSignal(text, objects, metrics, width, height)
                val decision = signalEngine.evaluate(signal, moving, System.currentTimeMillis())
                // The hourly cap is checked before the flag is claimed, and compareAndSet lets
                // only one burst run at a time.
                if (decision.trigger && belowCandidateCap() && burstInFlight.compareAndSet(false, true)) {
                    triggerCount += 1
                    captureBurst(decision)
                }
                emitStats()
            } finally {
                imageProxy.close()
            }
        }
    }

    /**
     * Frame area is at least 1, so a zero size cannot divide by zero. Example: "Exit 12b"
     * normalizes to "EXIT12B" (7 characters), and one 360x128 text block in a 720x1280 frame gives
     * a ratio of 46080 / 921600 = 0.05.
     */
    private fun buildSignal(
        text: Text?,
        objects: List<DetectedObject>,
        metrics: DriveFrameMetrics,
        imageWidth: Int,
        imageHeight: Int,
    ): DriveFrameSignal {
        val frameArea = max(1, imageWidth * imageHeight).toDouble()
        val normalizedText = text?.text?.uppercase(Locale.ROOT)?.replace(Regex("[^A-Z0-9]+"), "").orEmpty()
        // Block areas are summed, so overlapping blocks can push the ratio past 1; the clamp below
        // keeps it in 0..1. Objects use only the largest single box, and no objects gives 0.0.
        val textArea = text?.textBlocks?.sumOf { block ->
            block.boundingBox?.let { maxOf(0, it.width()) * maxOf(0, it.height()) } ?: 0
        } ?: 0
        val textAreaRatio = textArea / frameArea
        val largestObjectRatio = objects.maxOfOrNull { detected ->
            maxOf(0, detected.boundingBox.width()) * maxOf(0, detected.boundingBox.height())
        }?.let { it / frameArea } ?: 0.0

        return DriveFrameSignal(
            textCharacters = normalizedText.length,
            textAreaRatio = textAreaRatio.coerceIn(0.0, 1.0),
            textFingerprint = normalizedText.take(64),
            objectCount = objects.size,
            maxObjectAreaRatio = largestObjectRatio.coerceIn(0.0, 1.0),
            sceneChange = metrics.sceneChange,
            contrast = metrics.contrast,
            edgeDensity = metrics.edgeDensity,
            colourDensity = metrics.colourDensity,
            exposure = metrics.exposure,
            visualFingerprint = metrics.visualFingerprint,
        )
    }

    /**
     * Uses a sliding one-hour window: timestamps older than now minus 3,600,000 ms are pruned, and
     * the result is true while fewer than 30 remain. With 30 candidates in the last hour it stays
     * false until the oldest ages out.
     */
    private fun belowCandidateCap(): Boolean {
        synchronized(candidateTimesLock) {
            val cutoff = System.currentTimeMillis() - 3_600_000L
            while (candidateTimes.firstOrNull()?.let { it < cutoff } == true) candidateTimes.removeFirst()
            return candidateTimes.size < HOURLY_CANDIDATE_CAP
        }
    }

    /**
     * Shots run one after another. Each later shot is scheduled from the previous shot's callback,
     * 180 ms and then 320 ms after it, so the gaps count from each save and not from the start of
     * the burst.
     */
    private fun captureBurst(decision: DriveSignalDecision) {
        val files = mutableListOf<File>()
        val capturedAt = System.currentTimeMillis()

        fun captureAt(index: Int) {
            // Stopping, detaching or unbinding mid-burst ends the burst with the shots saved so
            // far, and finishBurst decides whether to use them.
            if (!active || !attached || imageCapture == null) {
                finishBurst(files, capturedAt, decision)
                return
            }
            // Photos go to cacheDir/drive-mode under a random UUID plus the shot index.
            val directory = File(reactContext.cacheDir, "drive-mode").apply { mkdirs() }
            val file = File(directory, "${UUID.randomUUID()}-$index.jpg")
            val options = ImageCapture.OutputFileOptions.Builder(file).build()
            imageCapture?.takePicture(options, captureExecutor, object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // A missing or empty file is deleted and left out of the burst.
                    if (file.isFile && file.length() > 0L) files.add(file) else {
                        deleteQuietly(file)
                    }
                    if (index + 1 >= BURST_DELAYS_MS.size) {
                        finishBurst(files, capturedAt, decision)
                    } else {
                        mainHandler.postDelayed({ captureAt(index + 1) }, BURST_DELAYS_MS[index + 1])
                    }
                }

                // A failed shot is deleted and counted as discarded, and the burst carries on, so
                // one error does not end it early.
                override fun onError(exception: ImageCaptureException) {
                    deleteQuietly(file)
                    mainHandler.post { discardedFiles += 1 }
                    if (index + 1 >= BURST_DELAYS_MS.size) {
                        finishBurst(files, capturedAt, decision)
                    } else {
                        mainHandler.postDelayed({ captureAt(index + 1) }, BURST_DELAYS_MS[index + 1])
                    }
                }
            })
        }

        // The chain starts on the main thread, where the later shots are also posted.
        mainHandler.post { captureAt(0) }
    }

    /**
     * When reached from a capture callback this runs on the capture executor, so the JPEG scoring
     * below stays off the main thread; the counters and stats are posted to the main thread.
     * Every path clears burstInFlight.
     */
    private fun finishBurst(files: MutableList<File>, capturedAt: Long, decision: DriveSignalDecision) {
        // If analysis stopped, the view left the window, or no shot was saved, every file is
        // deleted and counted, and the flag is cleared.
        if (!active || !attached || files.isEmpty()) {
            files.forEach(::deleteQuietly)
            mainHandler.post { discardedFiles += files.size }
            burstInFlight.set(false)
            mainHandler.post { emitStats(force = true) }
            return
        }
        // Decodes and scores each saved photo; all photos except the best one are deleted.
        val best = files.maxByOrNull { jpegQualityScore(it) }
        files.filter { it != best }.forEach {
            deleteQuietly(it)
            mainHandler.post { discardedFiles += 1 }
        }
        if (best == null) {
            burstInFlight.set(false)
            return
        }
        // The candidate is recorded before the event is sent, so the hourly cap counts it straight
        // away.
        synchronized(candidateTimesLock) { candidateTimes.addLast(System.currentTimeMillis()) }
        mainHandler.post { candidateCount += 1 }
        // uri is a file URI for the kept photo, capturedAt is when the burst started, and
        // burstFrames is the number of shots that were saved.
        val payload = Arguments.createMap().apply {
            putString("uri", Uri.fromFile(best).toString())
            putDouble("capturedAt", capturedAt.toDouble())
            putString("reason", decision.reason)
            putDouble("score", decision.score)
            putInt("burstFrames", files.size)
        }
        dispatchEvent(DriveCameraEvent.EVENT_CANDIDATE, payload)
        burstInFlight.set(false)
        mainHandler.post { emitStats(force = true) }
    }

    // Scores a photo on a 48x32 luma grid: weighted contrast plus mean neighbour gradient.
    private fun jpegQualityScore(file: File): Double {
        // A bounds-only decode reads the size without loading pixels; a non-positive size means
        // the file could not be decoded, and it scores 0.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return 0.0
        var sample = 1
        // Doubles until both sides are at most 720. Example: 4000x3000 gives 2, 4, then 8, which
        // yields 500x375.
        while (bounds.outWidth / sample > 720 || bounds.outHeight / sample > 720) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }) ?: return 0.0
        return try {
            var sum = 0.0
            var squareSum = 0.0
            var edge = 0.0
            var count = 0
            var edgeCount = 0
            var previousRow = IntArray(48)
            for (y in 0 until 32) {
                val row = IntArray(48)
                // Samples the centre of each grid cell. Example: with a bitmap height of 375, y =
                // 0 maps to 0.5 * 375 / 32 = 5.86, which becomes row 5.
                val sourceY = ((y + 0.5) * bitmap.height / 32).toInt().coerceIn(0, bitmap.height - 1)
                for (x in 0 until 48) {
                    val sourceX = ((x + 0.5) * bitmap.width / 48).toInt().coerceIn(0, bitmap.width - 1)
                    val color = bitmap.getPixel(sourceX, sourceY)
                    // Integer luma with weights of 299, 587 and 114 per thousand for red, green
                    // and blue.
                    val luma = (((color shr 16 and 0xff) * 299) + ((color shr 8 and 0xff) * 587) + ((color and 0xff) * 114)) / 1000
                    row[x] = luma
                    count += 1
                    sum += luma
                    squareSum += luma * luma
                    // Each cell is compared with its left and upper neighbours, which gives 47*32
                    // + 48*31 = 2992 differences across 1536 cells.
                    if (x > 0) {
                        edge += abs(luma - row[x - 1])
                        edgeCount += 1
                    }
                    if (y > 0) {
                        edge += abs(luma - previousRow[x])
                        edgeCount += 1
                    }
                }
                previousRow = row
            }
            val mean = sum / maxOf(1, count)
            // Population standard deviation; the clamp stops rounding from producing the square
            // root of a negative number.
            val contrast = sqrt(maxOf(0.0, squareSum / maxOf(1, count) - mean * mean))
            // Example: a contrast of 40 and a mean gradient of 10 score 40*0.45 + 10*0.55 = 23.5.
            contrast * 0.45 + (edge / maxOf(1, edgeCount)) * 0.55
        } finally {
            // Recycling in finally frees the pixel memory even if scoring throws.
            bitmap.recycle()
        }
    }

    private fun deleteQuietly(file: File) {
        runCatching { file.delete() }
    }

    /**
     * Called on the main thread. It is throttled to one event per second unless forced, and
     * reading capped also prunes the candidate window.
     */
    private fun emitStats(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - lastStatsEmittedAt < STATS_INTERVAL_MS) return
        lastStatsEmittedAt = now
        val payload = Arguments.createMap().apply {
            putDouble("analyzed", analyzedFrames.toDouble())
            putDouble("triggers", triggerCount.toDouble())
            putDouble("candidates", candidateCount.toDouble())
            putDouble("discarded", discardedFiles.toDouble())
            putBoolean("capped", !belowCandidateCap())
        }
        dispatchEvent(DriveCameraEvent.EVENT_STATS, payload)
    }

    private fun emitError(code: String, message: String) {
        val payload = Arguments.createMap().apply {
            putString("code", code)
            putString("message", message)
        }
        dispatchEvent(DriveCameraEvent.EVENT_ERROR, payload)
    }

    private fun emitCameraState(ready: Boolean, message: String) {
        val payload = Arguments.createMap().apply {
            putBoolean("ready", ready)
            putString("message", message)
        }
        dispatchEvent(DriveCameraEvent.EVENT_STATE, payload)
    }

    /**
     * View.post runs the dispatch on the UI thread whichever thread emits. The event is tagged
     * with this view's id, and it is dropped if there is no dispatcher.
     */
    private fun dispatchEvent(name: String, payload: WritableMap) {
        post {
            val dispatcher = UIManagerHelper.getEventDispatcher(reactContext)
            dispatcher?.dispatchEvent(DriveCameraEvent(id, name, payload))
        }
    }

    companion object {
        /**
         * A 160 ms interval caps analysis at about six frames per second.
         */
        private const val ANALYSIS_INTERVAL_MS = 160L
        private const val CAMERA_HANDOFF_DELAY_MS = 500L
        private const val CAMERA_RETRY_DELAY_MS = 600L
        private const val CAMERA_START_TIMEOUT_MS = 4_000L
        private const val FRAME_STALL_TIMEOUT_MS = 3_000L
        private const val STREAM_HEALTH_INTERVAL_MS = 2_000L
        private const val MAX_BIND_ATTEMPTS = 3
        private const val HOURLY_CANDIDATE_CAP = 30
        private const val STATS_INTERVAL_MS = 1_000L
        /**
         * Index 0 is never read, because the first shot is posted straight away; indexes 1 and 2
         * set the gaps before the second and third shots.
         */
        private val BURST_DELAYS_MS = longArrayOf(0L, 180L, 320L)
    }
}
