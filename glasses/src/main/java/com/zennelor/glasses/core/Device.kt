package com.zennelor.glasses.core
