/*
 * Runs a graph of filter nodes described by FilterInfo on the GL render thread. The constructor
 * flattens the graph into arrays holding, for each node, the positions and link names of its
 * inputs and how many nodes consume it. run executes nodes in array order, so each node must come
 * after the nodes it reads, and the last node's texture is the result. Intermediate textures are
 * borrowed from the pool and returned once their last consumer has run; cancel makes run hand back
 * everything it holds and return false.
 */
package com.kakao.fotolab.corinne.core;

import com.kakao.fotolab.corinne.annotation.GLRenderThread;
import com.kakao.fotolab.corinne.gl.GLContext;
import com.kakao.fotolab.corinne.gl.GLTexture;
import com.kakao.fotolab.corinne.gl.GLTexturePool;
import com.kakao.fotolab.corinne.io.FilterInput;
import com.kakao.fotolab.corinne.io.FilterOutput;
import com.kakao.fotolab.corinne.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterChain implements AdjustmentChain<GLTexture> {
	private final GLContext mContext;
	private final GLTexturePool mTexturePool;
	private final FilterFactory mAdjustmentFactory;

	/**
	 * Node ids index this array directly, so they must lie in 0..n-1 or the constructor fails with
	 * an index error.
	 */
	private final int[] mNodeIndex;
	private final int[][] mFromNodesIndex;
	/**
	 * Link names become the keys under which each input texture is handed to a node's filter.
	 */
	private final String[][] mFromNodesLink;
	/**
	 * Consumer count per node, copied into the retain counter each time the node produces a
	 * texture.
	 */
	private final int[] toNodeCounts;

	private GLTexture[] mChainTextureData;
	private FilterInput[] mChainInputs;
	private Map<String, Object> mChainParams;
	private List<FilterOutput> mChainOutputs;
	private final Filter[] mAdjustments;
	private final FilterInfo mFilterInfo;

	private final GLTexture[] mProcessedData;
	/**
	 * Consumers of each intermediate texture still to run; reaching zero returns it to the pool.
	 */
	private final int[] mProcessedDataRetainCounter;
	private final FilterInfoNode[] mNodes;

	private final Map<String, GLTexture> mFilterInputs;

	private Adjustment<GLTexture> mPostProcessor;

	/**
	 * Chain-wide flag: when set, the next run pushes every PARAM link of every filter, not only
	 * the changed ones.
	 */
	private boolean mNeedUpdateParams;
	private boolean mNeedCreateAdjustment;

	/**
	 * Volatile because cancel may be called from another thread while run checks it between steps.
	 */
	private volatile boolean mCancelled;

	public FilterChain(GLContext context, FilterInfo filterInfo, FilterFactory factory) {
		mContext = context;
		mFilterInfo = filterInfo;
		mAdjustmentFactory = factory;
		mCancelled = false;
		mNeedUpdateParams = false;
		mNeedCreateAdjustment = true;

		mTexturePool = context.getGLTexturePool();

		mNodes = mFilterInfo.nodes();
		final int numOfNodes = mNodes.length;

		mChainInputs = new FilterInput[numOfNodes];
		mChainTextureData = new GLTexture[numOfNodes];
		mChainParams = new HashMap<>();
		mChainOutputs = new ArrayList<>();

		mNodeIndex = new int[numOfNodes];
		mFromNodesIndex = new int[numOfNodes][];
		mFromNodesLink = new String[numOfNodes][];

		toNodeCounts = new int[numOfNodes];

		for (int i = 0; i < numOfNodes; i++) {
			// maps a node id to its position in mNodes
			mNodeIndex[mNodes[i].id] = i;
		}

		for (int i = 0; i < numOfNodes; i++) {
			FilterInfoNode curr = mNodes[i];
			Map<String, FilterInfoNode> from = mFilterInfo.depends(curr);
			final int numOfFromNodes = from.size();

			mFromNodesIndex[i] = new int[numOfFromNodes];
			mFromNodesLink[i] = new String[numOfFromNodes];

			int j = 0;
			for (String key : from.keySet()) {
				mFromNodesLink[i][j] = key;
				mFromNodesIndex[i][j] = mNodeIndex[from.get(key).id];
				j++;
			}

			toNodeCounts[i] = mFilterInfo.nexts(curr).size();
		}

		mAdjustments = new Filter[numOfNodes];
		mProcessedData = new GLTexture[numOfNodes];
		mProcessedDataRetainCounter = new int[numOfNodes];
		mFilterInputs = new HashMap<>();
	}

	/**
	 * inputId is a node id and must name an input node; a FilterInput set here takes precedence
	 * over a texture given to setData.
	 */
	public void setInput(int inputId, FilterInput input) {
		FilterInfoNode nodeInfo = mFilterInfo.getInputNode(inputId);

		if (nodeInfo == null) {
			throw new IllegalArgumentException();
		}

		mChainInputs[mNodeIndex[inputId]] = input;
	}

	public void setData(int inputId, GLTexture texture) {
		FilterInfoNode nodeInfo = mFilterInfo.getInputNode(inputId);

		if (nodeInfo == null) {
			throw new IllegalArgumentException();
		}

		mChainTextureData[mNodeIndex[inputId]] = texture;
	}

	public void setParam(String name, Object param) {
		FilterInfoNode nodeInfo = mFilterInfo.getParamNode(name);
		if (nodeInfo == null) {

			L.w("Parameter is not found: %s, %s", mFilterInfo.getFilterId(), name);

			return;
		}

		// Only a value that differs by equals marks the chain for update, so repeating the same
		// value triggers no parameter push.
		Object oldParam = mChainParams.get(name);
		if (oldParam == null || !oldParam.equals(param)) {
			mChainParams.put(name, param);
			mNeedUpdateParams = true;
		}
	}

	public void setPostProcessor(Adjustment<GLTexture> postProcessor) {
		mPostProcessor = postProcessor;
	}

	public <T extends FilterOutput> void setOutputs(List<T> outputs) {
		mChainOutputs.clear();
		mChainOutputs.addAll(outputs);
	}

	@GLRenderThread
	public boolean run() {
		mCancelled = false;

		final FilterInfoNode[] nodes = mNodes;
		final int numOfNodes = nodes.length;

		final GLTexture[] processedData = mProcessedData;
		final int[] processedDataRetainCounter = mProcessedDataRetainCounter;
		final int[][] fromNodeIndices = mFromNodesIndex;
		final String[][] fromNodeLiks = mFromNodesLink;

		// Filters are created lazily, once, so they are built on the render thread inside run.
		if (mNeedCreateAdjustment) {
			createAdjustments();
		}

		if (mCancelled) {
			return false;
		}

		for (int i = 0; i < numOfNodes; i++) {
			if (mCancelled) {
				// return intermediate textures to the pool before aborting
				for (int j = 0; j < numOfNodes; j++) {
					if (processedData[j] != null) {
						mTexturePool.release(processedData[j]);
						processedData[j] = null;
					}
				}

				return false;
			}

			FilterInfoNode nodeInfo = nodes[i];

			if (nodeInfo.type == FilterInfoNode.NodeType.ADJUSTMENT) {
				mFilterInputs.clear();

				final int[] fromNodeIndex = fromNodeIndices[i];
				final int numOfInputs = fromNodeIndex.length;
				final Filter adjustment = mAdjustments[i];

				for (int j = 0; j < numOfInputs; j++) {
					FilterInfoNode input = nodes[fromNodeIndex[j]];
					int index = fromNodeIndex[j];
					String name = fromNodeLiks[i][j];

					switch (input.type) {
						case INPUT:
							FilterInput filterInput = mChainInputs[index];
							// A FilterInput is asked for its texture on every run; without one,
							// the texture given to setData is used.
							if (filterInput != null) {
								mFilterInputs.put(name, filterInput.get());
							} else {
								mFilterInputs.put(name, mChainTextureData[index]);
							}
							break;
						case ADJUSTMENT:
							mFilterInputs.put(name, processedData[index]);
							// Decremented before execute but checked only after it, so the texture
							// stays alive while this node reads it; a texture read by two nodes
							// starts at 2, survives the first and is released after the second.
							processedDataRetainCounter[index]--;
							break;
						case PARAM:
							// The value is looked up by the param node's name but passed to the
							// filter under the link name.
							if (mNeedUpdateParams) {
								adjustment.updateParameter(name, mChainParams.get(input.name));
							}
							break;
						default:
							break;
					}

				}

				if (mCancelled) {
					// return intermediate textures to the pool before aborting
					for (int j = 0; j < numOfNodes; j++) {
						if (processedData[j] != null) {
							mTexturePool.release(processedData[j]);
							processedData[j] = null;
						}
					}

					return false;
				}

				final GLTexture result = adjustment.execute(mFilterInputs);
				processedData[i] = result;
				// A node with no consumers starts at 0 and is never freed by the loop below, which
				// only checks this node's inputs.
				processedDataRetainCounter[i] = toNodeCounts[i];

				for (int j = 0; j < numOfInputs; j++) {
					int index = fromNodeIndex[j];
					GLTexture input = processedData[index];
					int leftCount = processedDataRetainCounter[index];

					if ((input != null) && (leftCount <= 0)) {
						mTexturePool.release(input);
						processedData[index] = null;
					}
				}
			}
		}

		mFilterInputs.clear();

		// Detached from processedData so the cancel paths below release it exactly once through
		// ret.
		GLTexture ret = processedData[numOfNodes - 1];
		processedData[numOfNodes - 1] = null;

		if (mCancelled) {
			if (ret != null) {
				mTexturePool.release(ret);
			}

			return false;
		}

		if (mPostProcessor != null) {
			mFilterInputs.put("texOrigin", ret);

			GLTexture post = mPostProcessor.execute(mFilterInputs);
			// The pre-processing texture goes back to the pool once the post-processor has
			// produced its own.
			mTexturePool.release(ret);
			ret = post;

			mFilterInputs.clear();

			if (mCancelled) {
				if (ret != null) {
					mTexturePool.release(ret);
				}

				return false;
			}
		}

		// Every output gets the same texture, which returns to the pool right after, so outputs
		// must finish with it inside process.
		for (final FilterOutput output : mChainOutputs) {
			output.process(ret);
		}

		mTexturePool.release(ret);

		for (int i = 0; i < numOfNodes; i++) {
			processedData[i] = null;
		}

		// Reset only on success; a cancelled run keeps the flag, so parameters are pushed again
		// next time.
		mNeedUpdateParams = false;
		mCancelled = false;

		return true;
	}

	private void createAdjustments() {
		for (int i = 0; i < mNodes.length; i++) {
			final FilterInfoNode node = mNodes[i];
			if (node.type == FilterInfoNode.NodeType.ADJUSTMENT) {
				mAdjustments[i] = mAdjustmentFactory.create(node);
			}
		}

		mNeedCreateAdjustment = false;
	}

	public void cancel() {
		mCancelled = true;
	}

	/**
	 * Filters are not recreated afterwards, because mNeedCreateAdjustment stays false.
	 */
	public void release() {
		for (int i = 0; i < mAdjustments.length; i++) {
			if (mAdjustments[i] != null) {
				mAdjustments[i].release();
			}
		}
	}
}
