// Stand-in for WorkManager's WorkerParameters: what WorkManager hands a Worker it creates (its input Data).
package androidx.work;

public final class WorkerParameters {
	final Data mInputData;

	WorkerParameters(Data inputData) { mInputData = inputData; }
}
